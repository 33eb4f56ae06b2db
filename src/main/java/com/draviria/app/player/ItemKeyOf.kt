package com.draviria.app.player

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; p1 must be within items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
