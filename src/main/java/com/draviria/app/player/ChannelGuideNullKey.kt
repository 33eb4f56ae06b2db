package com.draviria.app.player

import kotlin.jvm.functions.Function1

/** Default content type for the guide list items: none. */
private object ChannelGuideNullKey : Function1<Any?, Any?> {
    /**
     * Every item maps to null, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
