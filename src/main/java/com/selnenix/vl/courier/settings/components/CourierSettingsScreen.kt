/*
 * Renders the courier settings page from the view model's UI state and sends every edit and button
 * press back to the view model. CourierSettingsScreen collects vm.uiState and asks for a reload
 * once when it enters composition. It then shows one of three bodies: a spinner while loading, an
 * error panel with a retry button, or a scrolling list of cards. Each section is framed by
 * SettingsCard. The courier type card builds a local list of three types when the profile has
 * none, draws one CourierTypeTile per option, and shows transport fields and activation controls
 * for the selected type. Private helpers turn server codes for missing fields and block reasons
 * into Russian text.
 */
package com.selnenix.vl.courier.settings.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsBike
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierTypeOptionDto
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.components.CourierDataCard
import com.selnenix.vl.courier.settings.CourierSettingsViewModel
import com.selnenix.vl.ui.KupolTopBar

/**
 * The screen holds no data state of its own. Every shown value is read from vm.uiState and every
 * change goes through a vm method, so the only local state is scroll position.
 */
@Composable
fun CourierSettingsScreen(vm: CourierSettingsViewModel, onBack: () -> Unit) {
    // Everything below, including the Scaffold, is composed inside CourierCabinetTheme; the extra
    // closing brace at the end of the function closes this wrapper.
    CourierCabinetTheme {
    val context = LocalContext.current
    // collectAsState recomposes the screen whenever the view model emits a new state, and reading
    // through `by` means each access sees the latest snapshot.
    val state by vm.uiState.collectAsState()
    // Keyed on Unit, the reload runs once when the screen enters composition and not on later
    // recompositions. Leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { vm.reload() }

    Scaffold(
        containerColor = CourierColors.screenBackground,
        topBar = {
            KupolTopBar(title = "Настройки", subtitle = "Профиль курьера", onBack = onBack)
        },
    ) { padding ->
        when {
            // Loading is checked first, so while isLoading is true only the spinner shows, even if
            // a profile from an earlier load is still in state. The extra 150dp padding shrinks
            // the area the indicator draws in.
            state.isLoading -> CircularProgressIndicator(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(150.dp),
                color = CourierColors.info,
            )

            // A missing profile with no error message is handled like a failure. The content
            // branch below is therefore reached only when the profile was non-null at the time of
            // this check.
            state.error != null || state.profile == null -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                Arrangement.Center,
                Alignment.CenterHorizontally,
            ) {
                // If error is null here, the profile must be null, so the fallback text says the
                // profile was not found.
                Text(state.error ?: "Профиль не найден", color = CourierColors.error, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
                // Retry calls the same reload as the initial effect.
                Button(onClick = { vm.reload() }) { Text("Повторить") }
            }

            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .imePadding(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Adds 4dp above the first card, on top of the list's 16dp content padding.
                item { Spacer(Modifier.height(4.dp)) }

                // The safe call leaves this item empty if the profile is null when the lazy item
                // is composed, instead of failing.
                item { state.profile?.let { CourierDataCard(it) } }

                item {
                    SettingsCard("Уведомления", "Приглашения выйти на линию, когда есть срочная доставка с бонусом") {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Звать на срочные доставки",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // The switch shows state.urgentOfflinePushEnabled and passes the new
                            // Boolean to the view model, so the thumb only moves once the updated
                            // state flows back. It is disabled while a notification save is
                            // running, so taps cannot pile up.
                            Switch(
                                checked = state.urgentOfflinePushEnabled,
                                onCheckedChange = vm::setUrgentOfflinePushEnabled,
                                enabled = !state.isSavingNotifications,
                            )
                        }
                    }
                }

                item {
                    SettingsCard(
                        title = "Вывод средств СБП",
                        subtitle = "Укажите реквизиты для будущих выплат",
                    ) {
                        // Both text fields are controlled: each keystroke goes to the setter, and
                        // the field then shows whatever value the state holds.
                        OutlinedTextField(
                            value = state.sbpPhone,
                            onValueChange = vm::setSbpPhone,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Телефон") },
                            placeholder = { Text("+7") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        )
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = state.sbpBankName,
                            onValueChange = vm::setSbpBankName,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Банк") },
                            placeholder = { Text("Название банка") },
                            singleLine = true,
                        )
                        // horizontalScroll lets the chip row run past the edge on narrow screens
                        // instead of wrapping.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // A chip only fills in the bank name through the same setter used for
                            // typing. Nothing is saved until the button below is pressed.
                            listOf("СберБанк", "Т-Банк", "ВТБ", "Альфа-Банк").forEach { bank ->
                                AssistChip(
                                    onClick = { vm.setSbpBankName(bank) },
                                    label = { Text(bank) },
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        // The save button is disabled while isSavingSbp is true and shows a small
                        // white spinner in place of its label.
                        Button(
                            onClick = vm::saveSbp,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isSavingSbp,
                            colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                        ) {
                            if (state.isSavingSbp) {
                                CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                            } else Text("Сохранить реквизиты")
                        }
                    }
                }

                item {
                    SettingsCard(
                        title = "Тип курьера",
                        subtitle = "Активировать тип можно только после закрытия смены",
                    ) {
                        // Without options from the server, offer the three basic types
                        val options = state.profile?.courierTypeOptions.orEmpty().ifEmpty {
                            // orEmpty covers a null profile or a null list, and ifEmpty covers an
                            // empty list. In both cases every fallback type is allowed with no
                            // missing fields, but only the profile's current courierType is active
                            // and ready. For example, with courierType "car", the car option is
                            // active and ready, while foot and bicycle are allowed but not ready.
                            listOf("foot", "bicycle", "car").map { type ->
                                CourierTypeOptionDto(
                                    type = type,
                                    active = type == state.profile?.courierType,
                                    allowed = true,
                                    ready = type == state.profile?.courierType,
                                    missingFields = emptyList(),
                                )
                            }
                        }
                        // Each tile gets weight 1f, so the options share the row width equally;
                        // with three options each takes a third.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            options.forEach { option ->
                                CourierTypeTile(
                                    option = option,
                                    selected = state.selectedCourierType == option.type,
                                    onClick = { vm.selectCourierType(option.type) },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }

                        // selected is null when selectedCourierType matches no option, for example
                        // when it is null or not in the list. In that case no hint is shown and
                        // the activation block below is skipped.
                        val selected = options.firstOrNull { it.type == state.selectedCourierType }
                        when {
                            // Not being allowed is checked before not being ready, so a type the
                            // administrator has not allowed never lists missing fields.
                            selected != null && !selected.allowed -> HintText(
                                "Этот тип пока не разрешён администратором.",
                                CourierColors.textHint,
                            )
                            // Each missing field code is mapped through missingFieldLabel and
                            // joined with commas. For example, ["car_brand", "car_license_plate"]
                            // becomes "марку автомобиля, госномер".
                            selected != null && !selected.ready -> HintText(
                                "Заполните: ${selected.missingFields.joinToString(", ") { missingFieldLabel(it) }}.",
                                CourierColors.error,
                            )
                        }

                        // Transport fields depend on the selected type, not the active one. Any
                        // other value, such as "foot", shows no fields.
                        when (state.selectedCourierType) {
                            "bicycle" -> {
                                Spacer(Modifier.height(12.dp))
                                OutlinedTextField(
                                    value = state.bicycleModel,
                                    onValueChange = vm::setBicycleModel,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Модель велосипеда") },
                                    singleLine = true,
                                )
                            }

                            "car" -> {
                                Spacer(Modifier.height(12.dp))
                                OutlinedTextField(
                                    value = state.carBrand,
                                    onValueChange = vm::setCarBrand,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Марка автомобиля") },
                                    singleLine = true,
                                )
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = state.carModel,
                                    onValueChange = vm::setCarModel,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Модель автомобиля") },
                                    singleLine = true,
                                )
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(
                                    value = state.carLicensePlate,
                                    onValueChange = vm::setCarLicensePlate,
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text("Госномер") },
                                    singleLine = true,
                                )
                            }
                        }
                        // The transport save button appears for the same two types that have
                        // fields above. It does not depend on the allowed or ready flags.
                        if (state.selectedCourierType == "bicycle" || state.selectedCourierType == "car") {
                            Spacer(Modifier.height(12.dp))
                            Button(
                                onClick = vm::saveTransport,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !state.isSavingTransport,
                            ) {
                                if (state.isSavingTransport) {
                                    CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
                                } else {
                                    Text("Сохранить данные транспорта")
                                }
                            }
                        }
                        // Activation is offered only for a selected type that is allowed and not
                        // already active, so selecting the active type's tile shows no activation
                        // button.
                        if (selected != null && selected.allowed && !selected.active) {
                            // If the profile gives a block reason, it is shown as text above the
                            // button, mapped by blockReasonLabel.
                            state.profile?.courierTypeChangeBlockReason?.let { reason ->
                                HintText(blockReasonLabel(reason), CourierColors.textHint)
                            }
                            Spacer(Modifier.height(10.dp))
                            // All three conditions must hold: the option is ready, the profile's
                            // canChangeCourierType is exactly true (null counts as false), and no
                            // change is running. For example, a ready option with
                            // canChangeCourierType null leaves the button disabled.
                            val canChange = selected.ready &&
                                state.profile?.canChangeCourierType == true &&
                                !state.isChangingType
                            Button(
                                onClick = vm::activateSelectedType,
                                modifier = Modifier.fillMaxWidth(),
                                enabled = canChange,
                                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                            ) {
                                // During a change the button is already disabled through canChange
                                // and shows a spinner in place of its label.
                                if (state.isChangingType) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(18.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp,
                                    )
                                } else {
                                    Text("Сделать тип активным")
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
}

/**
 * Shared frame for every section: a bold title, a hint-coloured subtitle, then the caller's
 * content. Content runs as a ColumnScope extension, so it can use Column-only modifiers.
 */
@Composable
fun SettingsCard(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = CourierColors.cardBackground,
        tonalElevation = 0.dp,
        shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(
                title,
                color = CourierColors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                subtitle,
                modifier = Modifier.padding(top = 2.dp, bottom = 14.dp),
                color = CourierColors.textHint,
                fontSize = 13.sp,
            )
            // Content is placed inside the padded Column, so its children stack under the subtitle
            // with the card's 16dp inset.
            content()
        }
    }
}

/**
 * Draws one selectable courier type as an icon, a short label and a status badge; clicks are
 * passed to onClick and the tile does no selection itself.
 */
@Composable
private fun CourierTypeTile(
    option: CourierTypeOptionDto,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any type other than "bicycle" or "car", including "foot" or an unknown server value, gets
    // the walking icon and label.
    val icon = when (option.type) {
        "bicycle" -> Icons.AutoMirrored.Filled.DirectionsBike
        "car" -> Icons.Default.DirectionsCar
        else -> Icons.Default.DirectionsWalk
    }
    val label = when (option.type) {
        "bicycle" -> "Вело"
        "car" -> "Авто"
        else -> "Пеший"
    }
    // The active type keeps its tinted highlight even while another tile is selected, and
    // selecting the active tile does not change its look.
    val background = when {
        option.active -> CourierColors.info.copy(alpha = 0.16f)
        selected -> CourierColors.neutralContainer
        else -> CourierColors.screenBackground
    }
    // The background is applied before clickable and padding, so the rounded background and the
    // touch area both include the inner padding.
    Column(
        modifier = modifier
            .background(background, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 13.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The main icon is greyed out when the type is not allowed; the label stays in the primary
        // colour.
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(27.dp),
            tint = if (option.allowed) CourierColors.info else CourierColors.textHint,
        )
        Text(
            label,
            modifier = Modifier.padding(top = 5.dp),
            color = CourierColors.textPrimary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // The badge is a check mark when the option is active or allowed, and a lock only when it
        // is neither.
        Icon(
            imageVector = if (option.active || option.allowed) Icons.Default.CheckCircle else Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier
                .padding(top = 4.dp)
                .size(15.dp),
            tint = when {
                // The tint checks are ordered: active is green; otherwise not allowed is grey;
                // otherwise not ready is red; otherwise green. For example, an allowed option with
                // missing fields shows a red check mark.
                option.active -> CourierColors.success
                !option.allowed -> CourierColors.textHint
                !option.ready -> CourierColors.error
                else -> CourierColors.success
            },
        )
    }
}

/**
 * Shared style for small hints under the courier type controls: 12sp text with a 10dp gap above
 * it.
 */
@Composable
private fun HintText(text: String, color: Color) {
    Text(
        text,
        modifier = Modifier.padding(top = 10.dp),
        color = color,
        fontSize = 12.sp,
    )
}

/**
 * Codes are mapped to accusative phrases that follow the "Заполните:" prefix. Unknown codes are
 * shown as they are, so new server fields still appear, just without a translation.
 */
private fun missingFieldLabel(field: String): String = when (field) {
    "car_brand" -> "марку автомобиля"
    "car_model" -> "модель автомобиля"
    "car_license_plate" -> "госномер"
    "bicycle_model" -> "модель велосипеда"
    else -> field
}

/**
 * Unlike missingFieldLabel, unknown reasons fall back to a generic message instead of showing the
 * raw code.
 */
private fun blockReasonLabel(reason: String): String = when (reason) {
    "profile_not_approved" -> "Смена типа доступна после одобрения профиля."
    "active_request_exists" -> "Чтобы изменить тип, завершите активную доставку."
    "shift_is_open" -> "Чтобы изменить тип, завершите смену."
    else -> "Сейчас изменить тип нельзя."
}
