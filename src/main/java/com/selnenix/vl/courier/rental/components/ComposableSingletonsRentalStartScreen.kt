/*
 * Composable pieces for the rental start screen: a comment-field hint and an icon-plus-text body
 * for a change button, both emitting fixed Russian text.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun CommentHint() {
    Text("Комментарий: повреждения, царапины (необязательно)")
}

@Composable
internal fun RowScope.ChangeButtonContent() {
    // A null contentDescription marks the icon as decorative for accessibility, and the two
    // leading spaces in the text set the gap after the 16dp icon.
    Icon(Icons.Default.Event, null, Modifier.size(16.dp))
    Text("  Изменить")
}
