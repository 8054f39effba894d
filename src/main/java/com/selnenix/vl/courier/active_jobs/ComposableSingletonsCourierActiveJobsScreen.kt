package com.selnenix.vl.courier.active_jobs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared content lambdas of the active jobs screen; this one is the retry button label. */
object ComposableSingletonsCourierActiveJobsScreen {
    /**
     * A single lambda instance is shared by every caller. The label text is hardcoded, not a
     * string resource.
     */
    val lambda1450512793: @Composable RowScope.() -> Unit = { Text("Повторить", style = MaterialTheme.typography.labelLarge) }
}
