package com.selnenix.vl.connectivity

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.selnenix.vl.home.HomeTheme

/**
 * Muted banner announcing that there is no connection and the screen is showing saved data.
 */
@Composable
fun OfflineIndicator(modifier: Modifier = Modifier) {
    // fillMaxWidth is added to the caller's modifier, so the banner always spans its parent's full
    // width.
    Surface(modifier = modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.secondaryContainer) {
        // UI tests find the banner by the "offline-banner" tag, so keep the tag on this text.
        Text(
            text = "Нет соединения. Показаны сохранённые данные",
            modifier = Modifier
                .testTag("offline-banner")
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun OfflineIndicatorPreview() {
    HomeTheme {
        // This copies the banner's surface and text instead of calling OfflineIndicator, so any
        // change must be repeated here.
        Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
            Text(
                text = "Нет соединения. Показаны сохранённые данные",
                modifier = Modifier
                    .testTag("offline-banner")
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
