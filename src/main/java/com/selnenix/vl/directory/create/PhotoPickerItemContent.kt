/*
 * Draws the thumbnail for one picked photo by its list index and routes removal through the
 * index-based callback.
 */
package com.selnenix.vl.directory.create

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PhotoPickerItemContent(
    private val items: List<Uri>,
    private val onRemoveNew: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val uri = items[index]
        // Keyed on the callback and index, so recomposition reuses the same remove lambda.
        val removePhoto = remember(onRemoveNew, index) { { onRemoveNew(index) } }
        PhotoThumb(uri = uri, onRemove = removePhoto)
    }
}
