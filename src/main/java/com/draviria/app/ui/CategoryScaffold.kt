/*
 * Lays out a category page by picking one of two trees from the current screen width, and both
 * place the caller's sidebar and content slots on the same surface colour. On phones the drawer's
 * open flag lives only in that branch and is shared by the hamburger, the scrim, the close button,
 * the back handler and the callback passed to the sidebar. On wide screens the sidebar sits in a
 * fixed column and its callback does nothing. In both trees the content fills whatever space the
 * toolbar or sidebar leaves.
 */
package com.draviria.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.draviria.app.ui.theme.surface1
import com.draviria.app.ui.theme.textMuted

// Category pages share one structure: a sidebar and a content pane.
//   - Wide screens: a permanent sidebar to the left of the content.
//   - Phones (narrower than 600dp): a hamburger that opens the same sidebar as a drawer
//     over a scrim, so the content keeps the full width; the selected category is shown
//     in the toolbar, and the sidebar gets a callback that closes the drawer.
@Composable
fun CategoryScaffold(
    title: String,
    selectedLabel: String,
    sidebar: @Composable (closeDrawer: () -> Unit) -> Unit,
    content: @Composable () -> Unit,
) {
    // The width test is strict, so 599dp takes the phone layout and 600dp takes the wide one;
    // reading the configuration local recomposes this when the width changes, for example on
    // rotation.
    val phone = LocalConfiguration.current.screenWidthDp < 600

    if (phone) {
        // Because this state is remembered inside the phone branch, a switch to the wide layout
        // drops it, and a later return to the phone layout starts with the drawer closed.
        var drawerOpen by remember { mutableStateOf(false) }
        // Back is only intercepted while the drawer is open, so it closes the drawer first; when
        // closed, the back press goes to other handlers.
        BackHandler(enabled = drawerOpen) { drawerOpen = false }

        // Box stacks its children in order, so the toolbar and content column is drawn first and
        // the scrim and drawer below it are drawn over it.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                // Top bar: hamburger + the current category (single line, ellipsized) + cast.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(surface1)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { drawerOpen = true }) {
                        Icon(Icons.Filled.Menu, contentDescription = "Open categories")
                    }
                    // Giving this column the spare width keeps the menu and cast buttons at their
                    // own sizes, and a long label is cut to one ellipsized line.
                    Column(Modifier.weight(1f)) {
                        Text(
                            selectedLabel,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            title,
                            style = MaterialTheme.typography.labelSmall,
                            color = textMuted,
                        )
                    }
                    CastButton(Modifier.padding(end = 8.dp).size(40.dp))
                }
                // The weight gives the content all height left under the toolbar rather than
                // letting it push past the screen.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    content()
                }
            }

            // The scrim and drawer exist only while the flag is true, so closing removes them from
            // composition instead of hiding them.
            if (drawerOpen) {
                // Scrim — tap to close.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.65f))
                        .clickable { drawerOpen = false }
                )
                // The drawer itself (fixed width, surface).
                Column(
                    Modifier
                        .fillMaxHeight()
                        .width(300.dp)
                        .background(surface1)
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            title,
                            modifier = Modifier.weight(1f).padding(start = 6.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                        IconButton(onClick = { drawerOpen = false }, modifier = Modifier.size(40.dp)) {
                            Icon(Icons.Filled.Close, contentDescription = "Close")
                        }
                    }
                    // The sidebar gets a callback that clears the flag, so it can dismiss the
                    // drawer itself, for example after a category is picked.
                    sidebar { drawerOpen = false }
                }
            }
        }
    } else {
        // Wide screens: sidebar fixed on the left.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A fixed 230dp column is narrower than the 300dp phone drawer, and its header gets
            // bottom padding in place of a close button.
            Column(
                modifier = Modifier
                    .width(230.dp)
                    .fillMaxHeight()
                    .background(surface1)
                    .padding(horizontal = 10.dp, vertical = 12.dp),
            ) {
                Text(
                    title,
                    modifier = Modifier.padding(start = 6.dp, bottom = 10.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                // There is no drawer to close here, so the sidebar gets an empty callback that it
                // can still call without effect.
                sidebar {}
            }
            // The weight gives the content all width left beside the 230dp sidebar.
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}
