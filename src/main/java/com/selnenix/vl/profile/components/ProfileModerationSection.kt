/*
 * Builds the moderation card from six flags and six click callbacks, with no state of its own. The
 * flags filter a fixed-order list of label, icon and callback entries, and that list then renders
 * as navigation rows under one header inside the card. New flag values on recomposition rebuild
 * the list.
 */
package com.selnenix.vl.profile.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Moderation section — up to six navigation entries:
 *   Topup requests, Directory, Carpool, Courier,
 *   Community, Courier dispatch.
 *
 * Each entry is shown only when its flag is set; entries are separated
 * by indented dividers.
 */
@Composable
fun ProfileModerationContent(
    showDirectory: Boolean,
    showCarpool: Boolean,
    showCourier: Boolean,
    showCommunity: Boolean,
    showCourierDispatch: Boolean,
    showTopupModeration: Boolean,
    // Navigation callbacks
    onOpenDirectory: () -> Unit,
    onOpenCarpool: () -> Unit,
    onOpenCourier: () -> Unit,
    onOpenCommunity: () -> Unit,
    onOpenCourierDispatch: () -> Unit,
    onOpenTopupModeration: () -> Unit,
) {
    // The list is rebuilt on every recomposition, and the order of these checks sets the row
    // order, not the parameter order. For example, if only showCourier and showCommunity are true,
    // the card shows two rows: Courier, then Community.
    val entries = buildList {
        if (showTopupModeration) {
            add(ModerationEntry("Заявки на пополнение", Icons.Default.AccountBalanceWallet, onOpenTopupModeration))
        }
        if (showDirectory) add(ModerationEntry("Справочник", Icons.Default.Store, onOpenDirectory))
        if (showCarpool) add(ModerationEntry("Попутчики", Icons.Default.People, onOpenCarpool))
        if (showCourier) add(ModerationEntry("Курьеры", Icons.Default.LocalShipping, onOpenCourier))
        if (showCommunity) add(ModerationEntry("Сообщество", Icons.Default.People, onOpenCommunity))
        if (showCourierDispatch) add(ModerationEntry("Диспетчерская курьеров", Icons.Default.SupportAgent, onOpenCourierDispatch))
    }

    ProfileCard {
        ProfileCardHeader(
            icon = Icons.Default.AdminPanelSettings,
            title = "Модерация",
            subtitle = "Инструменты модерации сервисов",
            verticalPadding = 10.dp,
        )
        // This full-width divider under the header is drawn even when no flag is set and the list
        // is empty.
        ProfileDivider()

        // A divider goes only before rows after the first, so three entries get two indented
        // dividers and a single entry gets none.
        entries.forEachIndexed { index, entry ->
            if (index > 0) ProfileDivider(startPadding = 60.dp)
            ProfileNavRow(icon = entry.icon, title = entry.label, onClick = entry.onClick)
        }
    }
}
