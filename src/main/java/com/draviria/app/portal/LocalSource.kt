package com.draviria.app.portal

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads a local asset by address.
 */
interface LocalSource {
    /**
     * Opens the named asset, or throws if it is absent.
     */
    @Throws(FileNotFoundException::class)
    fun open(address: String): InputStream
}
