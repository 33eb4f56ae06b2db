package com.draviria.app.cast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider

/**
 * Google Cast `OptionsProvider`: uses the default media receiver and stops it
 * when the session ends.
 */
class CastOptionsProvider : OptionsProvider {

    /**
     * Called by the Cast framework when it builds the shared CastContext, not by app code.
     */
    override fun getCastOptions(context: Context): CastOptions {
        return CastOptions.Builder()
            .setReceiverApplicationId("CC1AD845")
            .setStopReceiverApplicationWhenEndingSession(true)
            .build()
    }

    /**
     * Null adds no session providers beyond Cast's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
