package com.draviria.app.data

import android.database.Cursor

// Null when the column is missing or holds SQL NULL.
internal fun Cursor.getStringOrNull(column: String): String? {
    // getColumnIndex returns -1 for an unknown column, and that is checked before reading.
    val i = getColumnIndex(column)
    return if (i < 0 || isNull(i)) null else getString(i)
}
