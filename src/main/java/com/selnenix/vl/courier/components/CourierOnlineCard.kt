/*
 * Draws a courier's "on line" card. The header holds a status line and an on/off switch, and the
 * text depends on profile approval, work mode and the online flag. Approved profiles also get a
 * tappable push-health summary that expands into per-item rows with settings actions, shift
 * counters while online, and either an active-jobs button or an empty-state panel. The only state
 * kept here is the local `expanded` flag. Every other value comes from the caller, and user
 * actions go back out through the callbacks, so the caller must pass in new `online`, `loading`
 * and job values for the card to change.
 */
package com.selnenix.vl.courier.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.LocalOffer
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierPushHealthAction
import com.selnenix.vl.CourierPushHealthItem
import com.selnenix.vl.CourierPushHealthLevel
import com.selnenix.vl.CourierPushHealthSnapshot
import com.selnenix.vl.CourierRequestSummaryDto
import kotlin.ranges.coerceAtLeast

/**
 * `online` sets the colors, texts and switch position, but the card never changes it itself. The
 * switch only reports the wanted value through `onToggle`. `switchEnabled` lets the caller lock
 * the switch on top of the approval and loading checks. `onOpenPushHealthSettings` is handed to
 * each expanded push-health row, and `onOpenCurrentJob` is bound to the active-jobs button.
 */
@Composable
fun CourierOnlineCard(
    workMode: CourierWorkMode,
    online: Boolean,
    profileApproved: Boolean,
    loading: Boolean,
    assignedCount: Int,
    deliveredCount: Int,
    activeJobs: List<CourierRequestSummaryDto>,
    pushHealth: CourierPushHealthSnapshot,
    onOpenPushHealthSettings: (CourierPushHealthAction) -> Unit,
    onToggle: (Boolean) -> Unit,
    onOpenCurrentJob: () -> Unit,
    modifier: Modifier = Modifier,
    switchEnabled: Boolean = true,
) {
    // Held with `remember`, not `rememberSaveable`, so the push-health panel starts collapsed
    // again whenever the card leaves composition or the activity is recreated.
    var expanded by remember { mutableStateOf(false) }

    // The background and border colors each cross-fade over 400 ms when `online` flips, instead of
    // jumping. The labels only name the animations for tooling.
    val onlineBg by animateColorAsState(
        targetValue = if (online) CourierColors.onlineGreenContainer else CourierColors.offlineContainer,
        animationSpec = tween(400),
        label = "online_card_bg",
    )
    val borderColor by animateColorAsState(
        targetValue = if (online) CourierColors.onlineGreen.copy(alpha = 0.4f) else CourierColors.cardBorder,
        animationSpec = tween(400),
        label = "online_card_border",
    )

    // The clip comes before `background`, so the fill follows the 14 dp corners. The border reuses
    // the same shape, and the padding comes last so the content sits inside the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(onlineBg)
            .border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The spacer is emitted only together with the dot, so offline the title starts flush
            // at the left edge.
            if (online) {
                OnlinePulseDot()
                Spacer(modifier = Modifier.width(10.dp))
            }

            // The weight makes this text column take all leftover width, which pushes the switch
            // or spinner to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "На линии",
                    color = CourierColors.textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The branches are checked in order, and approval comes first, so an unapproved
                // profile never sees mode text. Example: HYBRID while offline fails the
                // HYBRID-and-online test, then fails `online`, and lands on the last, generic
                // offline text, the same one MANUAL_OFFERS gets when offline.
                val statusText =
                    if (!profileApproved) "Профиль ещё не одобрен"
                    else if (workMode == CourierWorkMode.DISPATCH_ONLY && online)
                        "Заявки назначает диспетчер"
                    else if (workMode == CourierWorkMode.DISPATCH_ONLY)
                        "Вы офлайн — диспетчер не сможет назначить заявку"
                    else if (workMode == CourierWorkMode.HYBRID && online)
                        "Офферы и назначения диспетчера"
                    else if (online) "Получаете персональные офферы"
                    else "Вы офлайн — офферы не приходят"
                Text(
                    text = statusText,
                    color = if (online) CourierColors.successText else CourierColors.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 2.dp),
                )
                // The mode chip appears only after approval, matching the status text, which
                // ignores the mode before then.
                if (profileApproved) {
                    WorkModeChip(
                        mode = workMode,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }

            // While `loading` is true, a spinner takes the switch's place entirely, so the user
            // cannot send a second toggle in the meantime. The spinner is green when online and
            // the info color when offline.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = if (online) CourierColors.onlineGreen else CourierColors.info,
                    strokeWidth = 2.dp,
                )
            } else {
                // The switch is controlled: `checked` always mirrors `online`, so a tap only asks
                // the caller through `onToggle`. The thumb moves only once the caller recomposes
                // with the new value. The approval check is repeated inside the callback as well
                // as in `enabled`.
                Switch(
                    checked = online,
                    onCheckedChange = { next ->
                        if (profileApproved) onToggle(next)
                    },
                    enabled = switchEnabled && profileApproved && !loading,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = CourierColors.onlineGreen,
                        uncheckedThumbColor = Color.White,
                        uncheckedTrackColor = CourierColors.cardBorder,
                    ),
                )
            }
        }

        // Everything below, including push health, counters and jobs, is shown only for approved
        // profiles.
        if (profileApproved) {
            Spacer(modifier = Modifier.height(12.dp))

            // The `when` covers all three health levels. Each level maps to its status color at
            // low alpha (12–14 %) for the summary background.
            val summaryContainer = when (pushHealth.level) {
                CourierPushHealthLevel.READY -> CourierColors.onlineGreen.copy(alpha = 0.12f)
                CourierPushHealthLevel.WARNING -> CourierColors.warning.copy(alpha = 0.14f)
                CourierPushHealthLevel.BLOCKED -> CourierColors.error.copy(alpha = 0.12f)
            }

            // A tap anywhere on the summary toggles `expanded`. The "check"/"hide" text at the end
            // of the row is only a hint and has no handler of its own.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { expanded = !expanded },
                shape = RoundedCornerShape(10.dp),
                color = summaryContainer,
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // This dot and every row dot use the same `HealthDot`, so the summary
                        // color matches the per-item colors for the same level.
                        HealthDot(pushHealth.level)
                        Spacer(modifier = Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            // The heading switches to notifications about assignments in
                            // DISPATCH_ONLY mode and to offer delivery in every other mode.
                            Text(
                                text = if (workMode == CourierWorkMode.DISPATCH_ONLY)
                                    "Уведомления о назначениях" else "Доставка офферов",
                                color = CourierColors.textPrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = pushHealth.summary,
                                color = if (pushHealth.level == CourierPushHealthLevel.READY)
                                    CourierColors.successText else CourierColors.textSecondary,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                            )
                        }
                        Text(
                            text = if (expanded) "Скрыть" else "Проверить",
                            color = CourierColors.info,
                            fontSize = 11.sp,
                        )
                    }

                    // `AnimatedVisibility` animates the detail block in and out instead of popping
                    // it.
                    AnimatedVisibility(visible = expanded) {
                        Column(modifier = Modifier.padding(top = 8.dp)) {
                            // One row per item, in the snapshot's order. With an empty list, only
                            // the footnote about automatic refresh appears.
                            pushHealth.items.forEach { item ->
                                PushHealthRow(item = item, onAction = onOpenPushHealthSettings)
                            }
                            Text(
                                text = "Статус обновляется автоматически после возврата из настроек.",
                                color = CourierColors.textHint,
                                fontSize = 10.sp,
                                lineHeight = 13.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // The counters are shown only while online. When offline, the job area follows
            // directly after the spacer.
            if (online) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Negative counts are clamped to zero before formatting, so `assignedCount =
                    // -3` shows as "+0 ◆" and `assignedCount = 5` as "+5 ◆".
                    ShiftMetricCell(
                        label = "Начислено",
                        value = "+${assignedCount.coerceAtLeast(0)} ◆",
                        modifier = Modifier.weight(1f),
                    )
                    ShiftMetricCell(
                        label = "Доставок",
                        value = deliveredCount.coerceAtLeast(0).toString(),
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Only the list size is used. One job gives the singular label, and three give the
            // plural label ending in "(3)".
            val activeCount = activeJobs.size
            if (activeCount > 0) {
                val buttonLabel =
                    if (activeCount == 1) "Открыть активную доставку"
                    else "Активные заявки ($activeCount)"
                // The same callback fires whatever the count is. Choosing which job to open is
                // left to the caller.
                Button(
                    onClick = onOpenCurrentJob,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = CourierColors.info,
                        contentColor = Color.White,
                    ),
                ) {
                    Text(
                        text = buttonLabel,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            } else {
                // The empty-state panel is drawn at 55 % alpha when online and fully opaque when
                // offline.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = CourierColors.cardBackground.copy(alpha = if (online) 0.55f else 1f),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // The icon is decorative (`contentDescription = null`), since the text
                        // beside it carries the meaning. An inbox is shown when online and a
                        // no-wifi mark when offline.
                        Icon(
                            imageVector = if (online) Icons.Outlined.Inbox else Icons.Outlined.WifiOff,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = CourierColors.textSecondary,
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            val dispatchOnly = workMode == CourierWorkMode.DISPATCH_ONLY
                            // `!online` is tested first, so offline DISPATCH_ONLY gets the "line
                            // off" title, not the waiting-for-assignment one.
                            Text(
                                text = when {
                                    !online -> "Линия выключена"
                                    dispatchOnly ->
                                        "Ждём назначения"
                                    else -> "Подходящих офферов пока нет"
                                },
                                color = CourierColors.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The order matters: the `dispatchOnly && online` branch must come
                            // before plain `dispatchOnly`. Example: DISPATCH_ONLY while offline
                            // skips the first branch and gets the prompt to turn the line on for
                            // the dispatcher. MANUAL_OFFERS while offline falls through to `else`.
                            Text(
                                text = when {
                                    dispatchOnly && online ->
                                        "Вы на линии. Автоматические офферы в вашем режиме не приходят — заявку назначит диспетчер, вы получите уведомление."
                                    dispatchOnly ->
                                        "Включите линию, чтобы диспетчер мог назначать вам заявки"
                                    workMode == CourierWorkMode.HYBRID && online ->
                                        "Вы на линии. Пришлём персональный оффер или диспетчер назначит заявку — вы получите уведомление."
                                    online ->
                                        "Вы на линии. Как только появится подходящий заказ, мы отправим вам персональный оффер."
                                    else ->
                                        "Включите линию, чтобы получать персональные офферы"
                                },
                                color = CourierColors.textSecondary,
                                fontSize = 11.sp,
                                lineHeight = 15.sp,
                                modifier = Modifier.padding(top = 1.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one push-health check as a level dot, a title with detail text, and an optional action
 * button. When `item.action` is null no button is drawn, so the row cannot be tapped. Otherwise
 * the button passes that item's action to `onAction`.
 */
@Composable
private fun PushHealthRow(item: CourierPushHealthItem, onAction: (CourierPushHealthAction) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        HealthDot(item.level)
        Spacer(modifier = Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                color = CourierColors.textPrimary,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = item.detail,
                color = CourierColors.textSecondary,
                fontSize = 10.sp,
                lineHeight = 13.sp,
            )
        }
        item.action?.let { action ->
            TextButton(onClick = { onAction(action) }) {
                Text(
                    text = action.label,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * A small info-colored chip with an icon for the work mode and a text built from the mode's
 * `label`.
 */
@Composable
private fun WorkModeChip(mode: CourierWorkMode, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Surface(modifier = modifier, shape = shape, color = CourierColors.infoContainer) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The `when` covers all three modes. Adding a mode will not compile until an icon is
            // chosen here.
            val icon =
                when (mode) {
                    CourierWorkMode.DISPATCH_ONLY -> Icons.Outlined.SupportAgent
                    CourierWorkMode.HYBRID -> Icons.Outlined.SyncAlt
                    CourierWorkMode.MANUAL_OFFERS -> Icons.Outlined.LocalOffer
                }
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = CourierColors.infoText,
            )
            Spacer(modifier = Modifier.width(5.dp))
            // Kotlin's `lowercase()` uses the invariant locale, so the result does not depend on
            // the device language.
            Text(
                text = "Режим: ${mode.label.lowercase()}",
                color = CourierColors.infoText,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Draws two circles in the level's color: a faint halo (22 % alpha) with radius half the size, and
 * a solid core with radius a third of the size. At 9 dp that gives a 4.5 dp halo and a 3 dp core.
 */
@Composable
private fun HealthDot(level: CourierPushHealthLevel) {
    val color = when (level) {
        CourierPushHealthLevel.READY -> CourierColors.onlineGreen
        CourierPushHealthLevel.WARNING -> CourierColors.warning
        CourierPushHealthLevel.BLOCKED -> CourierColors.error
    }
    Canvas(modifier = Modifier.size(9.dp)) {
        drawCircle(color = color.copy(alpha = 0.22f), radius = size.minDimension / 2f)
        drawCircle(color = color, radius = size.minDimension / 3f)
    }
}

/**
 * A rounded, half-transparent cell showing a small label above a bold value in the info color. The
 * weight passed through `modifier` makes the two cells share the row equally.
 */
@Composable
private fun ShiftMetricCell(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(12.dp)
    Surface(modifier = modifier, shape = shape, color = CourierColors.cardBackground.copy(alpha = 0.55f)) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = label,
                color = CourierColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(
                text = value,
                color = CourierColors.info,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/**
 * Draws a static green dot: a 25 % alpha outer circle with radius half the size and a solid inner
 * circle with radius a quarter. At 10 dp that gives radii of 5 dp and 2.5 dp.
 */
@Composable
private fun OnlinePulseDot() {
    val greenColor = CourierColors.onlineGreen
    Canvas(modifier = Modifier.size(10.dp)) {
        drawCircle(
            color = greenColor.copy(alpha = 0.25f),
            radius = size.minDimension / 2f,
        )
        drawCircle(
            color = greenColor,
            radius = size.minDimension / 4f,
        )
    }
}

/** Button text of a push-health item that opens a settings screen. */
private val CourierPushHealthAction.label: String
    get() = when (this) {
        // The `when` is exhaustive over the enum, so a new action constant will not compile until
        // it gets a button text here.
        CourierPushHealthAction.APP_NOTIFICATIONS -> "Уведомления"
        CourierPushHealthAction.OFFER_CHANNEL -> "Канал заказов"
        CourierPushHealthAction.BATTERY -> "Батарея"
        CourierPushHealthAction.FULL_SCREEN -> "Полный экран"
    }
