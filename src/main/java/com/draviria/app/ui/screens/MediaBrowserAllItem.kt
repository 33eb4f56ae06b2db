package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draviria.app.ui.SideListItem

// "*" stands for every category.
private fun mediaBrowserAllItem(
    closeMenu: () -> Unit,
    selectedCategory: MutableState<String>,
): @Composable LazyItemScope.() -> Unit = {
    SideListItem(
        label = "All",
        selected = selectedCategory.value == "*",
        onActivate = {
            selectedCategory.value = "*"
            closeMenu()
        },
    )
}
