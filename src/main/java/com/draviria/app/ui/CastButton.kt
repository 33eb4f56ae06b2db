/*
 * Renders a cast button in Compose by hosting the view-based MediaRouteButton inside an
 * AndroidView, and renders nothing when CastManager reports cast as unavailable.
 */
package com.draviria.app.ui

import android.view.ContextThemeWrapper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.R
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import com.draviria.app.cast.CastManager

@Composable
fun CastButton(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // With no keys, remember keeps the first result across recompositions, so later availability
    // changes go unseen until this leaves composition.
    val available = remember { CastManager.isAvailable(context) }
    if (!available) return

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            try {
                // The MediaRouter theme wrapper supplies the theme attributes the button reads
                // when built.
                val themed = ContextThemeWrapper(ctx, R.style.Theme_MediaRouter)
                val button = MediaRouteButton(themed)
                // Links the button to the cast framework's routes, passing the application context
                // while the button keeps the themed one.
                CastButtonFactory.setUpMediaRouteButton(ctx.applicationContext, button)
                button
            } catch (e: Throwable) {
                // Fall back to an empty view if the cast button can't be set up
                View(ctx)
            }
        },
    )
}
