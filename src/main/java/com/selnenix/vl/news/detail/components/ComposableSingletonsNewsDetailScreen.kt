package com.selnenix.vl.news.detail.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Composable lambdas without captured state, shared across recompositions.
internal object ComposableSingletonsNewsDetailScreen {
    /**
     * Row content for the read-on-site button. It captures nothing, so one instance serves every
     * composition.
     */
    internal val readOnSiteButtonText: @Composable RowScope.() -> Unit = {
        Text("Читать на официальном сайте")
    }
}
