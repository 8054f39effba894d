package com.selnenix.vl.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The Russian content description is read out by accessibility services; the onSurface tint makes
 * the arrow follow the theme.
 */
@Composable internal fun BackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = MaterialTheme.colorScheme.onSurface)
/**
 * The RowScope receiver limits this to a Row, such as a button's content slot.
 */
@Composable internal fun RowScope.RetryButtonText() = Text("Повторить")
@Composable internal fun RowScope.RefreshListButtonText() = Text("Обновить список")
@Composable internal fun LazyItemScope.NoPublishedDocumentsText() = Text("Опубликованных документов для этого города пока нет.")
