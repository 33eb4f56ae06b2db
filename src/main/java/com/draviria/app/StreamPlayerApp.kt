package com.draviria.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.draviria.app.data.Repository
import okhttp3.OkHttpClient

/** Configures Coil: an image client with provider headers, a memory cache and a disk cache. */
class StreamPlayerApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader {
        // Headers are resolved from the provider that owns the image URL,
        // so each picture is fetched with its own account's headers.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val req = chain.request()
                // Any failure looking up headers gives an empty map, and the request goes out
                // unchanged rather than failing.
                val headers = runCatching {
                    Repository.get(this@StreamPlayerApp)
                        .imageHeadersFor(req.url.toString())
                }.getOrNull().orEmpty()
                if (headers.isEmpty()) chain.proceed(req) else chain.proceed(
                    req.newBuilder().apply {
                        // OkHttp's header() replaces an existing value of the same name rather
                        // than adding a second one.
                        headers.forEach { (k, v) -> header(k, v) }
                    }.build()
                )
            }
            .build()
        // The memory cache takes 15% of the app's available memory. The disk cache is 60 × 1024 ×
        // 1024 = 62,914,560 bytes under cacheDir/images.
        return ImageLoader.Builder(this)
            .okHttpClient(client)
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("images"))
                    .maxSizeBytes(60L * 1024 * 1024)
                    .build()
            }
            .build()
    }
}
