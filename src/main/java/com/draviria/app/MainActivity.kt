package com.draviria.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.draviria.app.cast.CastManager
import com.draviria.app.data.GuideRefreshScheduler
import com.draviria.app.record.RecordingScheduler

/**
 * Launch work runs before setContent, so the first composition can already read Cast state.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialise Cast early
        CastManager.context(this)

        // Re-arm every scheduled recording on launch.
        runCatching {
            // A failure here is swallowed, so one bad schedule never keeps the UI from being set.
            RecordingScheduler.rearmAll(this)
        }
        // Re-arm the background guide auto-update.
        runCatching {
            GuideRefreshScheduler.arm(this)
        }
        setContent { AppRoot() }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the cast connection state on resume
        CastManager.refresh(this)
    }
}
