package com.draviria.app.ui.screens

// Default per-item function for lazy list items: always null.
internal val DefaultItemKey: (Any?) -> Nothing? = { null }
