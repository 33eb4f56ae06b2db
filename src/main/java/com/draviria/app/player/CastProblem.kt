package com.draviria.app.player

/**
 * A reason an item can't be cast, and whether casting is worth offering anyway.
 */
private data class CastProblem(val message: String, val offerCastAnyway: Boolean)
