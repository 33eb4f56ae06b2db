package com.draviria.app.record

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TeeDataSource

/**
 * Wraps the player's own [upstream] data-source factory so every byte the
 * player reads is also copied into [RecordingController] via
 * [RecordingDataSink].
 */
internal class RecordingDataSourceFactory(
    private val upstream: DataSource.Factory
) : DataSource.Factory {
    /**
     * Each data source gets its own sink and capturing flag. All of them feed the single
     * RecordingController.
     */
    override fun createDataSource(): DataSource =
        TeeDataSource(upstream.createDataSource(), RecordingDataSink())
}
