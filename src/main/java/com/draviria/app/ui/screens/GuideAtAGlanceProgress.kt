/*
 * Computes the captured entry's progress against the current wall-clock time on each call.
 */
package com.draviria.app.ui.screens

import com.draviria.app.portal.EpgEntry

internal class GuideAtAGlanceProgress(
    private val at: EpgEntry
) : Function0<Float> {
    override fun invoke(): Float {
        return at.progressAt(System.currentTimeMillis())
    }
}
