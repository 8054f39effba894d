/*
 * Defines one shared top-level composable lambda that lays out a camera icon, an 8 dp gap and a
 * bold localized label, for use as the content of an open action on the photo-control card.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selnenix.vl.R

/**
 * The RowScope receiver means it fits only a Row-scoped slot such as a button's content; the icon
 * has no content description because the label beside it gives accessibility services the text.
 */
internal val photoControlOpenContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Outlined.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.photo_control_open), fontWeight = FontWeight.Bold)
}
