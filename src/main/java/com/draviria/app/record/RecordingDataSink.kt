package com.draviria.app.record

import androidx.media3.datasource.DataSink
import androidx.media3.datasource.DataSpec

/**
 * Destination for [androidx.media3.datasource.TeeDataSource], which copies
 * every byte the player's media source reads into this sink — the player's own
 * playback path is never touched.
 *
 * Playlists, manifests and keys (.m3u8, .m3u, .mpd, .key, .xml) are not the
 * media itself, so capture is skipped for those.
 */
internal class RecordingDataSink : DataSink {

    private var capturing = false

    override fun open(dataSpec: DataSpec) {
        // A URI path has no query, so "x.m3u8?token=1" is still skipped. The decision is made
        // again on every open.
        val path = dataSpec.uri.path.orEmpty().lowercase()
        capturing = !path.endsWith(".m3u8") && !path.endsWith(".m3u") &&
            !path.endsWith(".mpd") && !path.endsWith(".key") && !path.endsWith(".xml")
    }

    override fun write(buffer: ByteArray, offset: Int, length: Int) {
        if (capturing) RecordingController.append(buffer, offset, length)
    }

    override fun close() {
        // Reset so that writes after close are not captured until the next open.
        capturing = false
    }
}
