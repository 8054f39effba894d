/*
 * Renders the operator top-up flow for the profile area in Jetpack Compose. It covers a sheet for
 * choosing a top-up method, a sheet for entering a rouble amount, a dialog the user can't dismiss
 * that shows transfer details, a confirmation screen, and card and detail views of existing
 * requests. Apart from the typed amount, callers own all state: they pass data in and get the
 * user's choices back through callbacks. The request views share one status-to-color mapping and
 * one timestamp formatter, which needs a ZoneId that a caller can get from resolveServiceCityZone
 * and hand to each card or screen.
 */
package com.selnenix.vl.profile.components

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.ui.KupolCompactTopBar
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// ─── Operator top-up UI ──────────────────────────────────────────────────────

private val OPERATOR_QUICK_AMOUNTS = listOf(100, 300, 500, 1000)
/**
 * One shared instance is enough because DateTimeFormatter is immutable and thread-safe. The
 * pattern gives day.month.year, then the time in 24-hour form.
 */
private val operatorDateTimeFmt: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy, HH:mm")

/**
 * Picks the zone used to show request times from the current profile's service city. It builds a
 * new repository on each call from the application context, so the repository never holds the
 * caller's Activity.
 */
internal fun resolveServiceCityZone(context: Context): ZoneId {
    // An exception while building the repository or reading the profile becomes null here instead
    // of propagating. A null profile or null timezone ends the same way, and after trimming all
    // three give an empty string.
    val tz = runCatching {
        AuthRepositoryImpl(context.applicationContext).getCurrentProfile()?.serviceCityTimezone
    }.getOrNull()?.trim().orEmpty()
    // An empty or whitespace-only zone falls back to Moscow time.
    if (tz.isBlank()) return ZoneId.of("Europe/Moscow")
    // ZoneId.of throws for an unknown or malformed id such as "Mars/Base", so that case also falls
    // back to the same default instead of crashing the screen.
    return runCatching { ZoneId.of(tz) }.getOrElse { ZoneId.of("Europe/Moscow") }
}

/**
 * Turns a stored instant string into display text in the given zone. Callers show the result after
 * a label, so any failure gives an empty string instead of an error.
 */
internal fun formatOperatorTimestamp(value: String?, zoneId: ZoneId): String {
    // Null, empty or blank input returns "" without trying to parse.
    if (value.isNullOrBlank()) return ""
    return runCatching {
        // Instant.parse accepts only the ISO instant form, for example a value ending in Z. A
        // plain local date-time or any other layout throws, and getOrNull then turns it into "".
        val instant = Instant.parse(value)
        // The instant is moved into the zone before formatting, so 21:30 UTC shows as 00:30 on the
        // next day under Moscow's UTC+3.
        operatorDateTimeFmt.format(instant.atZone(zoneId))
    }.getOrNull() ?: ""
}

/**
 * Maps the server status string to a pill color. Matching is exact and case-sensitive, so
 * "created", an unknown value or a differently cased value such as "Paid" all get the info color.
 * "failed" and "canceled" share the negative color.
 */
@Composable
fun operatorStatusColor(status: String): Color = when (status) {
    "paid"     -> ProfileColors.amountPositive
    "pending"  -> ProfileColors.warning
    "failed",
    "canceled" -> ProfileColors.amountNegative
    else       -> ProfileColors.info
}

// ─── Sheets ──────────────────────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopUpMethodSheet(
    showTbank: Boolean,
    showOperator: Boolean,
    onDismiss: () -> Unit,
    onTbank: () -> Unit,
    onOperator: () -> Unit
) {
    // skipPartiallyExpanded makes the sheet open straight to full height instead of stopping at
    // the half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Swiping down, tapping the scrim and pressing back all call onDismiss. The sheet stays on
    // screen until the caller stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ProfileColors.cardBackground
    ) {
        // navigationBarsPadding keeps the last button above the system navigation bar. The 20dp
        // bottom padding comes after it, so that gap is added on top of the inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "Способ пополнения",
                color = ProfileColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            // Each option appears only when its flag is true. If both flags are false, the sheet
            // shows only the heading.
            if (showTbank) {
                // The filled button in the accent color puts this option first visually, above the
                // operator option.
                Button(
                    onClick = onTbank,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileColors.gradientMid,
                        contentColor   = Color.White
                    )
                ) { androidx.compose.material3.Text("Т-банк (временно недоступно)", fontSize = 15.sp) }
            }
            // The operator option uses the secondary, outlined style.
            if (showOperator) {
                OutlinedButton(onClick = onOperator, modifier = Modifier.fillMaxWidth()) {
                    androidx.compose.material3.Text("Перевод через оператора", fontSize = 15.sp)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun OperatorTopUpSheet(
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (amountRub: Int) -> Unit
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The raw field text is the only state this sheet owns. remember keeps it across
    // recompositions, but it resets when the sheet leaves composition, so reopening the sheet
    // starts with an empty field.
    val amountState = remember { mutableStateOf("") }
    // Reparsed on every recomposition. Non-digits are filtered again, and empty or unparseable
    // text gives 0. For the text "0300" the result is 300, which also marks the 300 chip as
    // selected.
    val amount = amountState.value.filter { it.isDigit() }.toIntOrNull() ?: 0
    // Submitting needs a positive amount and no request in progress. Text such as "000" parses to
    // 0 and keeps the button disabled, and isSubmitting from the caller blocks another tap while a
    // request runs.
    val canSubmit = amount > 0 && !isSubmitting

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ProfileColors.cardBackground
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            androidx.compose.material3.Text(
                text = "Пополнение через оператора",
                color = ProfileColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            androidx.compose.material3.Text(
                text = "Введите сумму в рублях. Кристаллы будут начислены после подтверждения администратором.",
                color = ProfileColors.textSecondary,
                fontSize = 13.sp
            )

            // Each edit keeps only digits and at most seven characters, so the largest value is
            // 9,999,999. That always fits in an Int, so toIntOrNull never returns null because of
            // overflow.
            OutlinedTextField(
                value = amountState.value,
                onValueChange = { value -> amountState.value = value.filter(Char::isDigit).take(7) },
                modifier = Modifier.fillMaxWidth(),
                label = { androidx.compose.material3.Text("Сумма, ₽", fontSize = 13.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )

            // FlowRow wraps the preset chips onto further lines when the screen is too narrow for
            // all four.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tapping a chip replaces the field text with that number. A chip shows as
                // selected whenever the parsed amount equals its value, whether the amount was
                // tapped or typed.
                OPERATOR_QUICK_AMOUNTS.forEach { value ->
                    androidx.compose.material3.FilterChip(
                        selected = amount == value,
                        onClick = { amountState.value = value.toString() },
                        label = { androidx.compose.material3.Text("$value ₽") }
                    )
                }
            }

            // The click handler checks canSubmit again and passes the parsed integer, not the raw
            // text, to onConfirm.
            Button(
                onClick = { if (canSubmit) onConfirm(amount) },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfileColors.gradientMid,
                    contentColor   = Color.White
                )
            ) {
                // While a request is in progress, a small spinner and busy text replace the normal
                // label. canSubmit keeps the button disabled during that time.
                if (isSubmitting) {
                    // The padding sits inside the 18dp size, so the ring is drawn smaller and
                    // leaves a 4dp gap before the text.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp).padding(end = 4.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                    androidx.compose.material3.Text("Создаём заявку…", fontSize = 15.sp)
                } else {
                    androidx.compose.material3.Text("Продолжить", fontSize = 15.sp)
                }
            }
        }
    }
}

/**
 * Shows the payment details for a newly created request and waits for the user to report the
 * transfer or cancel. Optional fields get a row only when they are non-blank, so a request with no
 * details shows just the sum, the crystal count and the two buttons.
 */
@Composable
fun OperatorTransferDialog(
    requestId: Int,
    sumRub: Int,
    crystals: Int,
    phone: String?,
    bank: String?,
    comment: String?,
    recipient: String? = null,
    onClaim: () -> Unit,
    onCancel: () -> Unit
) {
    // Read during composition because CompositionLocal values can't be read inside the click
    // lambda.
    val clipboard = LocalClipboardManager.current
    // Back press and outside taps are both turned off, so the dialog stays until the caller stops
    // composing it, for example after onClaim or onCancel.
    Dialog(
        onDismissRequest = { /* intentionally non-dismissable */ },
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = ProfileColors.cardBackground
        ) {
            // verticalScroll lets long details scroll inside the dialog on short screens instead
            // of pushing the buttons out of view.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                androidx.compose.material3.Text(
                    text = "Пополнить баланс",
                    color = ProfileColors.textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                androidx.compose.material3.Text(
                    text = "Для пополнения выполните перевод по следующим реквизитам:",
                    color = ProfileColors.textSecondary,
                    fontSize = 14.sp
                )
                androidx.compose.material3.Text(
                    text = "Сумма: $sumRub ₽",
                    color = ProfileColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                androidx.compose.material3.Text(
                    text = "Кристаллы к начислению: $crystals",
                    color = ProfileColors.textSecondary,
                    fontSize = 14.sp
                )

                // isNullOrBlank smart-casts phone to a non-null String inside the block, so it can
                // go straight to Text and AnnotatedString.
                if (!phone.isNullOrBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            androidx.compose.material3.Text(
                                text = "Номер телефона",
                                color = ProfileColors.textSecondary,
                                fontSize = 12.sp
                            )
                            androidx.compose.material3.Text(
                                text = phone,
                                color = ProfileColors.textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        // Copies the phone string exactly as shown, with no reformatting, to the
                        // system clipboard.
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(phone))
                        }) {
                            androidx.compose.material3.Text("Копировать")
                        }
                    }
                }
                // Bank and recipient follow the same rule as the phone: they are hidden when null
                // or blank. Neither has a copy button.
                if (!bank.isNullOrBlank()) {
                    Column {
                        androidx.compose.material3.Text(
                            text = "Банк",
                            color = ProfileColors.textSecondary,
                            fontSize = 12.sp
                        )
                        androidx.compose.material3.Text(
                            text = bank,
                            color = ProfileColors.textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                if (!recipient.isNullOrBlank()) {
                    Column {
                        androidx.compose.material3.Text(
                            text = "Получатель",
                            color = ProfileColors.textSecondary,
                            fontSize = 12.sp
                        )
                        androidx.compose.material3.Text(
                            text = recipient,
                            color = ProfileColors.textPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // The free-form comment is shown without a label, in smaller secondary text below
                // the details.
                if (!comment.isNullOrBlank()) {
                    androidx.compose.material3.Text(
                        text = comment,
                        color = ProfileColors.textSecondary,
                        fontSize = 13.sp
                    )
                }

                // spacedBy also adds spacing around this spacer, so the gap before the first
                // button is 12 + 4 + 12 = 28dp.
                Spacer(Modifier.size(4.dp))

                // The dialog keeps no state of its own, so what follows a tap here or on cancel is
                // up to the caller.
                Button(
                    onClick = onClaim,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileColors.gradientMid,
                        contentColor = Color.White
                    )
                ) { androidx.compose.material3.Text("Выполнил перевод") }
                OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
                    androidx.compose.material3.Text("Отменить заявку")
                }
            }
        }
    }
}

// ─── Operator request status components ─────────────────────────────────────

@Composable
fun OperatorRequestCard(
    request: AuthRepository.OperatorTopup,
    zoneId: ZoneId,
    onClick: () -> Unit
) {
    // Uses claimedAt when it is non-null and non-blank, otherwise createdAt. An empty claimedAt
    // string therefore counts as missing.
    val timestamp = request.claimedAt?.takeIf { it.isNotBlank() } ?: request.createdAt
    ProfileCard {
        // clickable comes before padding, so the whole card area, including its 16dp padding,
        // responds to taps and shows the ripple.
        Column(
            modifier = Modifier.clickable(onClick = onClick).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // weight(1f) gives the title the free width and pushes the status pill to the right
            // edge. A long title wraps or shrinks instead of squeezing the pill.
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = "Заявка №${request.id}",
                    modifier = Modifier.weight(1f),
                    color = ProfileColors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.width(8.dp))
                // The pill text comes from statusLabel, while its color comes from the raw status
                // through operatorStatusColor.
                ProfileStatusPill(request.statusLabel, operatorStatusColor(request.status))
            }
            // The amount and crystal count are printed as received. No conversion happens in this
            // view.
            androidx.compose.material3.Text(
                text = "${request.amountRub} ₽ → ${request.crystalsAmount} кристаллов",
                color = ProfileColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
            // If the timestamp can't be parsed, the label is shown with nothing after it.
            androidx.compose.material3.Text(
                text = "Заявлено: ${formatOperatorTimestamp(timestamp, zoneId)}",
                color = ProfileColors.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * A full-screen view of one request: a summary card that is always shown, then a section that
 * depends on the status. A status outside the five handled values shows only the summary.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OperatorRequestDetailScreen(
    request: AuthRepository.OperatorTopup,
    zoneId: ZoneId,
    onBack: () -> Unit,
    onResumeTransfer: () -> Unit,
    onCancelRequest: () -> Unit,
    onOpenSupport: () -> Unit
) {
    val status = request.status
    val statusColor = operatorStatusColor(status)
    // Same claimedAt-over-createdAt choice as OperatorRequestCard, so the list and the detail view
    // show the same time.
    val timestamp = request.claimedAt?.takeIf { it.isNotBlank() } ?: request.createdAt
    // The outer column fills the screen, paints the background and keeps content clear of the
    // navigation bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileColors.screenBackground)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        KupolCompactTopBar(
            title = "Заявка №${request.id}",
            onBack = onBack
        )

        // Only this inner column scrolls, so the top bar and its back action stay fixed while the
        // details move.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            ProfileCard {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    ProfileStatusPill(
                        text = request.statusLabel,
                        color = statusColor
                    )
                    androidx.compose.material3.Text(
                        text = "Сумма перевода: ${request.amountRub} ₽",
                        color = ProfileColors.textPrimary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    androidx.compose.material3.Text(
                        text = "Кристаллы к начислению: ${request.crystalsAmount}",
                        color = ProfileColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    androidx.compose.material3.Text(
                        text = "Дата заявления: ${formatOperatorTimestamp(timestamp, zoneId)}",
                        color = ProfileColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The when has no else branch, so an unknown status adds nothing below the summary
            // card.
            when (status) {
                "created" -> {
                    ProfileCard {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            androidx.compose.material3.Text(
                                text = "Реквизиты перевода",
                                color = ProfileColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            // Each detail line is shown only when its field is non-null and
                            // non-blank. With all three missing, the card shows only its heading.
                            request.operatorPhone?.takeIf { it.isNotBlank() }?.let { phone ->
                                androidx.compose.material3.Text(
                                    text = "Номер телефона: $phone",
                                    color = ProfileColors.textPrimary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            request.operatorBank?.takeIf { it.isNotBlank() }?.let { bank ->
                                androidx.compose.material3.Text(
                                    text = "Банк: $bank",
                                    color = ProfileColors.textPrimary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                            // operatorInstructions fills the same role here as the comment
                            // parameter does in OperatorTransferDialog.
                            request.operatorInstructions?.takeIf { it.isNotBlank() }?.let { comment ->
                                androidx.compose.material3.Text(
                                    text = comment,
                                    color = ProfileColors.textSecondary,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                    // Only a request that is still created offers actions here: report the
                    // transfer through onResumeTransfer, or cancel it.
                    Button(
                        onClick = onResumeTransfer,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ProfileColors.gradientMid,
                            contentColor   = Color.White
                        )
                    ) { androidx.compose.material3.Text("Выполнил перевод") }
                    OutlinedButton(onClick = onCancelRequest, modifier = Modifier.fillMaxWidth()) {
                        androidx.compose.material3.Text("Отменить заявку")
                    }
                }
                "pending" -> {
                    // A pending request gets only an explanation and no actions, because crediting
                    // depends on an administrator's check.
                    ProfileCard {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            androidx.compose.material3.Text(
                                text = "Заявка отправлена на проверку",
                                color = ProfileColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            androidx.compose.material3.Text(
                                text = "Администратор проверит поступление средств и начислит кристаллы. Мы уведомим вас после подтверждения.",
                                color = ProfileColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                "paid" -> {
                    // A paid request gets only a notice that points the user to the balance on the
                    // profile card.
                    ProfileCard {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            androidx.compose.material3.Text(
                                text = "Кристаллы начислены",
                                color = ProfileColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            androidx.compose.material3.Text(
                                text = "Следите за текущим балансом в карточке профиля.",
                                color = ProfileColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                "failed" -> {
                    ProfileCard {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // A missing or blank failureReason is replaced with a default text
                            // saying no incoming payment was found.
                            val reason = request.failureReason?.takeIf { it.isNotBlank() }
                                ?: "Поступление не обнаружено"
                            androidx.compose.material3.Text(
                                text = "Причина: $reason",
                                color = ProfileColors.textPrimary,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    // For a failed request, the only action offered is contacting support.
                    Button(
                        onClick = onOpenSupport,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ProfileColors.gradientMid,
                            contentColor   = Color.White
                        )
                    ) { androidx.compose.material3.Text("Связаться с поддержкой") }
                }
                "canceled" -> {
                    // A canceled request offers no action. The text tells the user to start a new
                    // top-up request.
                    ProfileCard {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            androidx.compose.material3.Text(
                                text = "Заявка отменена",
                                color = ProfileColors.textPrimary,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            androidx.compose.material3.Text(
                                text = "Чтобы пополнить баланс, создайте новую заявку на пополнение.",
                                color = ProfileColors.textSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Confirmation content shown after a transfer is reported. It fills the width but not the height,
 * so the host controls its vertical placement.
 */
@Composable
fun OperatorClaimedScreen(
    requestId: Int,
    onDone: () -> Unit,
    onViewRequest: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.material3.Text(
            text = "Заявка на пополнение №$requestId принята",
            color = ProfileColors.textPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        androidx.compose.material3.Text(
            text = "Ожидайте проверки поступления денег.",
            color = ProfileColors.textSecondary,
            fontSize = 14.sp
        )
        androidx.compose.material3.Text(
            text = "После подтверждения кристаллы автоматически поступят на ваш баланс. Мы отправим уведомление.",
            color = ProfileColors.textSecondary,
            fontSize = 14.sp
        )
        // As in the transfer dialog, spacedBy plus this spacer gives 28dp between the last text
        // and the first button.
        Spacer(Modifier.size(4.dp))
        // onDone and onViewRequest only report the user's choice. Navigation is left to the
        // caller.
        Button(
            onClick = onDone,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = ProfileColors.gradientMid,
                contentColor   = Color.White
            )
        ) { androidx.compose.material3.Text("Готово") }
        OutlinedButton(onClick = onViewRequest, modifier = Modifier.fillMaxWidth()) {
            androidx.compose.material3.Text("Посмотреть заявку")
        }
    }
}
