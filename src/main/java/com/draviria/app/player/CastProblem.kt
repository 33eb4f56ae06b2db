package com.draviria.app.player

/**
 * A reason an item can't be cast, and whether casting is worth offering anyway.
 */
internal data class CastProblem(val message: String, val offerCastAnyway: Boolean)
