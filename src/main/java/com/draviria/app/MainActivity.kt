package com.draviria.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.draviria.app.cast.CastManager
import com.draviria.app.data.GuideRefreshScheduler
import com.draviria.app.data.Prefs
import com.draviria.app.data.Repository
import com.draviria.app.record.RecordingScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
        // Sources whose interval has passed are fetched behind the first screen.
        if (Prefs.get(this).refreshOnStart) lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Repository.get(this@MainActivity).refreshStore(24, 24) }
        }
        setContent { AppRoot() }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the cast connection state on resume
        CastManager.refresh(this)
    }
}
