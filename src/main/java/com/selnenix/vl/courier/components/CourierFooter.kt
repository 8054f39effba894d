package com.selnenix.vl.courier.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The end of a form list: keeps its last card clear of the bottom bar and the navigation bar. */
@Composable
fun CourierFooter(modifier: Modifier = Modifier) {
    Spacer(modifier.navigationBarsPadding().height(24.dp))
}
