/*
 * Stores a play list and start position in a shared singleton, then launches PlayerActivity, which
 * reads them; both are set before the launch.
 */
package com.draviria.app.player

import android.content.Context
import android.content.Intent
import kotlin.ranges.coerceIn

/**
 * Holds the current play list for [PlayerActivity], which reads [items]/[startIndex]
 * when it starts.
 */
object PlaybackQueue {
    @Volatile var items: List<PlayableItem> = emptyList(); private set
    @Volatile var startIndex: Int = 0; private set

    fun play(context: Context, items: List<PlayableItem>, index: Int) {
        if (items.isEmpty()) return
        this.items = items
        // Clamps out-of-range indexes, e.g. 5 with three items gives 2.
        this.startIndex = index.coerceIn(0, items.size - 1)
        context.startActivity(Intent(context, PlayerActivity::class.java))
    }

    fun playSingle(context: Context, item: PlayableItem) = play(context, listOf(item), 0)
}
