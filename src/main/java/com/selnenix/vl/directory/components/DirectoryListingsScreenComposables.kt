/*
 * Holds slot lambdas for the listings screen: add and clear icons, a one-line hint text and a
 * search icon, an "all" label, a retry label, and two lazy-list items, a loading row and a bottom
 * spacer. Each is kept in the object, so the same instance is reused wherever it is passed.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

object DirectoryListingsScreenComposables {
    val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = "Создать объявление")
    }

    val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Очистить")
    }

    /**
     * With maxLines 1 and ellipsis overflow, a field narrower than the hint shows it cut with a
     * trailing ellipsis instead of wrapping onto a second line.
     */
    val titleText: @Composable () -> Unit = {
        Text(
            text = "Название, адрес, телефон",
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    val allText: @Composable () -> Unit = {
        Text("Все")
    }

    val repeatText: @Composable RowScope.() -> Unit = {
        Text("Повторить")
    }

    /**
     * The row is full width and 48dp tall and centres a 24dp indicator, which leaves 12dp above
     * and below it.
     */
    val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier.fillMaxWidth().height(48.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = DirectoryColors.info,
            )
        }
    }

    /**
     * Without a size of its own, the spacer is exactly as tall as the navigation bar inset, so the
     * last item can scroll clear of the system bar.
     */
    val navigationBarSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.navigationBarsPadding())
    }
}
