/*
 * Draws one lazy list row from a list of sections: the item at the given index is placed inside
 * horizontal padding and followed by a fixed vertical gap.
 */
package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class CourierSectionItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a Section, or this cast throws ClassCastException.
        val section = items[index] as Section
        Box(
            modifier = Modifier.padding(horizontal = 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            section.content()
        }
        Spacer(Modifier.height(10.dp))
    }
}
