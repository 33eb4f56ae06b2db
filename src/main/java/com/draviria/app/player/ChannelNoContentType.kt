package com.draviria.app.player

// Default content type for list items: none.
val ChannelNoContentType: (Any?) -> Nothing? = { null }
