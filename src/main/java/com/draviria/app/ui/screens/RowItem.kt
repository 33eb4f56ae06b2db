package com.draviria.app.ui.screens

// ----- Content list model -----------------------------------------------
private data class RowItem(
    val key: String,
    val title: String,
    val subtitle: String?,
    val poster: String?,
    val progress: Float = 0f,
    val favourite: Boolean = false,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)?,
    val removeLabel: String = "Remove",
    val removeQuestion: String = "",
)
