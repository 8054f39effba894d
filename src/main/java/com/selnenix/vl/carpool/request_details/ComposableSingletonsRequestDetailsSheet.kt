/*
 * Defines three composable lambdas that each render one string resource as a Text. They are
 * RowScope extensions, so they can only be used as content inside a Row-based slot. Each is built
 * once, when the object initialises.
 */
@file:Suppress("unused")

package com.selnenix.vl.carpool.request_details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.selnenix.vl.R

// Button labels used by the request details sheet.
internal object ComposableSingletonsRequestDetailsSheet {
    /**
     * The primary label is 16.sp; the other two labels use 14.sp.
     */
    val offerButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.carpool_offer), fontSize = 16.sp)
    }
    val contactSoonButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.carpool_action_contact_soon), fontSize = 14.sp)
    }
    val closeAdButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.carpool_close_ad), fontSize = 14.sp)
    }
}
