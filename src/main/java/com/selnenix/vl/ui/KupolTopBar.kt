/*
 * Shared headers of the app's screens: the home screen's blue gradient bar under the status bar,
 * with a back arrow, a title with an optional subtitle line and action buttons at the end. Content
 * inside the bar is drawn in KupolHeader.onHeader, so action icons need no tint of their own.
 */
package com.selnenix.vl.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.home.HomeBrand

/** Colours of the shared header. */
object KupolHeader {
    val onHeader: Color = Color.White
    internal val onHeaderMuted: Color = Color.White.copy(alpha = 0.82f)
}

/**
 * Full header. [headerBottom] (for example a progress strip) is drawn under the title row on the
 * same gradient.
 */
@Composable
fun KupolTopBar(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    headerBottom: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(HomeBrand.headerGradient())
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        HeaderRow(title, subtitle, onBack, actions, minHeight = 60, titleSize = 18)
        headerBottom?.invoke(this)
    }
}

/** Lower header for dense screens; the same parts as [KupolTopBar]. */
@Composable
fun KupolCompactTopBar(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(HomeBrand.headerGradient())
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        HeaderRow(title, subtitle, onBack, actions, minHeight = 48, titleSize = 16)
    }
}

@Composable
private fun HeaderRow(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    minHeight: Int,
    titleSize: Int,
) {
    CompositionLocalProvider(LocalContentColor provides KupolHeader.onHeader) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = minHeight.dp).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
            }
            Column(modifier = Modifier.weight(1f).padding(vertical = 6.dp)) {
                Text(
                    text = title,
                    color = KupolHeader.onHeader,
                    fontSize = titleSize.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank subtitle is not drawn, so the title stays centred.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        color = KupolHeader.onHeaderMuted,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            actions()
        }
    }
}
