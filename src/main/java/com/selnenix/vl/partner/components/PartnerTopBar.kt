package com.selnenix.vl.partner.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.selnenix.vl.ui.KupolTopBar

/**
 * Header for partner screens, delegating to [KupolTopBar].
 * The [dense] flag is accepted but not used.
 */
@Composable
fun PartnerScreenHeader(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    dense: Boolean = false,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    // KupolTopBar always gets an actions lambda, which draws nothing when actions is null.
    KupolTopBar(
        title = title,
        modifier = modifier,
        subtitle = subtitle,
        onBack = onBack,
        actions = { actions?.invoke(this) }
    )
}
