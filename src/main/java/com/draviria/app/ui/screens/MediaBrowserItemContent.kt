/*
 * Builds the per-index row lambda for the category side list. Adult categories that are still
 * locked get a lock label, and choosing one opens the PIN prompt.
 */
package com.draviria.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.draviria.app.portal.Category
import com.draviria.app.ui.SideListItem

/**
 * Every index passed in must hold a Category, or the cast throws. A locked category is still
 * selected before the prompt opens, and the menu closes either way.
 */
fun mediaBrowserItemContent(
    items: List<Any?>,
    adultUnlocked: Boolean,
    closeMenu: () -> Unit,
    selectedCategory: MutableState<String>,
    pinPromptOpen: MutableState<Boolean>,
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val category = items[index] as Category
    // Adult categories stay locked until the PIN has been entered.
    val locked = category.adult && !adultUnlocked
    SideListItem(
        label = if (locked) "${category.title}  🔒" else category.title,
        selected = selectedCategory.value == category.id,
        onActivate = {
            selectedCategory.value = category.id
            if (locked) pinPromptOpen.value = true
            closeMenu()
        },
    )
}
