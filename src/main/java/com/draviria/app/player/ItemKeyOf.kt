package com.draviria.app.player

private class ItemKeyOf(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Maps a position to its item's key; index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
