package com.draviria.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.draviria.app.R
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Finds a newer release on the update server (its address is the string resource
 * update_server_url), downloads it with its size and sha256 checked, and hands it to the system
 * installer. Every failure ends in [UpdateState.Failed]; nothing throws to the caller.
 */
object UpdateManager {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state

    private val http = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()

    fun clearFailure() {
        if (_state.value is UpdateState.Failed) _state.value = UpdateState.Idle
    }

    private fun installedVersion(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
        }

    private fun fileFor(context: Context, release: Release) = File(File(context.cacheDir, "updates"), "update-${release.versionCode}.apk")

    /** Asks the server for its release; [quiet] checks (at start) keep a failure to themselves. */
    suspend fun check(context: Context, quiet: Boolean) = withContext(Dispatchers.IO) {
        _state.value = UpdateState.Checking
        try {
            val body = http.newCall(Request.Builder().url(context.getString(R.string.update_server_url)).build()).execute()
                .use { if (it.isSuccessful) it.body?.string().orEmpty() else throw IllegalStateException("HTTP ${it.code}") }
            val o = JSONObject(body)
            val release = Release(o.getInt("versionCode"), o.getString("versionName"), o.getString("url"), o.optString("notes"),
                o.getString("sha256"), o.getLong("sizeBytes"), o.optBoolean("required"))
            _state.value = if (release.versionCode > installedVersion(context)) UpdateState.Available(release) else UpdateState.UpToDate
        } catch (e: Exception) {
            _state.value = if (quiet) UpdateState.Idle else UpdateState.Failed("The update server could not be asked (${e.message}).")
        }
    }

    /** Downloads [release], reporting progress; the file counts only when its size and sha256 match. */
    suspend fun download(context: Context, release: Release) = withContext(Dispatchers.IO) {
        val file = fileFor(context, release)
        try {
            file.parentFile?.mkdirs()
            val digest = MessageDigest.getInstance("SHA-256")
            var read = 0L
            _state.value = UpdateState.Downloading(release, 0)
            http.newCall(Request.Builder().url(release.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
                val input = response.body!!.byteStream()
                file.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        digest.update(buffer, 0, n)
                        read += n
                        val percent = if (release.sizeBytes > 0) (read * 100 / release.sizeBytes).toInt().coerceAtMost(100) else 0
                        if (percent != (_state.value as? UpdateState.Downloading)?.percent) _state.value = UpdateState.Downloading(release, percent)
                    }
                }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it) }
            when {
                read != release.sizeBytes -> fail(file, "The download is ${read} bytes, not the ${release.sizeBytes} announced.")
                !sha.equals(release.sha256, ignoreCase = true) -> fail(file, "The download does not match its fingerprint, so it was thrown away.")
                else -> _state.value = UpdateState.Ready(release, file)
            }
        } catch (e: Exception) {
            fail(file, "The download failed (${e.message}).")
        }
    }

    private fun fail(file: File, reason: String) {
        file.delete()
        _state.value = UpdateState.Failed(reason)
    }

    /** Whether the system lets this app ask for a package install. */
    fun mayInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** Hands the downloaded release to the system installer, or first to the screen that allows installing. */
    fun install(context: Context, release: Release) {
        val intent = if (!mayInstall(context)) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", fileFor(context, release))
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { _state.value = UpdateState.Failed("The installer could not be opened.") }
    }
}
