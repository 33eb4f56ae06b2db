/*
 * Picks the install button's wording from UpdateManager.mayInstall: "Install now" when it returns
 * true, otherwise a prompt to grant permission first.
 */
package com.draviria.app.ui.screens

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.draviria.app.update.UpdateManager

/** Label of the install button. */
@Composable
internal fun UpdateInstallLabel(context: Context) {
    Text(
        if (UpdateManager.mayInstall(context)) "Install now"
        else "Allow installing, then return",
    )
}
