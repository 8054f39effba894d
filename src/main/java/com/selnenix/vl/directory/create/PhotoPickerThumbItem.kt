package com.selnenix.vl.directory.create

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.selnenix.vl.DirectoryApi

// Item content for already uploaded photos: shown without a remove action.
private fun photoPickerThumbItem(
    items: List<Any?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    PhotoThumb(
        DirectoryApi.resolveMediaUrl(items[index] as String),
        null,
    )
}
