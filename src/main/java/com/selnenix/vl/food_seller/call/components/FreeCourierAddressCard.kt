/*
 * Renders the delivery-address card of the free-courier call screen: an address field with edit
 * and map buttons, an animated error line, an exact-address status block, the delivery detail
 * fields and a clipboard-coordinates row. Every value shown is read from FreeCourierUiState. Text
 * and detail edits go straight to FreeCourierViewModel methods, while the edit, map and paste
 * actions are passed back to the caller as lambdas. ClipboardCoordsIndicator shows one of two
 * views, depending on whether delivery coordinates are already set, and CoordsDot draws the small
 * coloured status dot that both views use.
 */
package com.selnenix.vl.food_seller.call.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.food_seller.call.ClipboardCoordKind
import com.selnenix.vl.food_seller.call.FreeCourierUiState
import com.selnenix.vl.food_seller.call.FreeCourierViewModel
import java.util.Locale

/**
 * Stateless card: it reads the state and forwards each user action either to vm or to the caller's
 * lambdas, so the screen owns navigation and clipboard access.
 */
@Composable
fun FreeCourierAddressCard(
    state: FreeCourierUiState,
    vm: FreeCourierViewModel,
    onEditClick: () -> Unit,
    onMapClick: () -> Unit,
    onPasteCoordinatesClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both conditions must hold. For example, when the screen is idle but recipientChecked is
    // false, the address field, the edit and map buttons and the recalculate and reset buttons are
    // all disabled. The paste button does not use this flag.
    val enabled = !state.isBusy && state.recipientChecked

    FreeCourierCard(modifier = modifier.padding(horizontal = 14.dp).padding(top = 8.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In exact-address mode the field is read-only, so the user cannot type the
                // address and it has to come from the map or from coordinates. isError turns the
                // field red whenever addressError is non-null, in step with the message shown
                // below.
                OutlinedTextField(
                    value = state.address,
                    onValueChange = vm::onAddressChange,
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    readOnly = state.freeCallExactAddressRequired,
                    textStyle = LocalTextStyle.current.copy(
                        color = FreeCourierColors.textPrimary,
                        fontSize = 15.sp,
                        lineHeight = 21.sp,
                    ),
                    label = { Text("Адрес доставки") },
                    leadingIcon = { Icon(Icons.Default.Home, null) },
                    isError = state.addressError != null,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Sentences,
                        keyboardType = KeyboardType.Text,
                    ),
                    minLines = 2,
                    shape = RoundedCornerShape(10.dp),
                    colors = freeCourierTextFieldColors(),
                )
                Spacer(Modifier.width(4.dp))
                Column {
                    // The edit button is left out in exact-address mode, which keeps the map
                    // button as the only way to change the address there.
                    if (!state.freeCallExactAddressRequired) {
                        IconButton(onClick = onEditClick, enabled = enabled) {
                            Icon(Icons.Default.Edit, null)
                        }
                    }
                    IconButton(onClick = onMapClick, enabled = enabled) {
                        Icon(Icons.Default.Place, null)
                    }
                }
            }

            // The error line animates in and out as addressError switches between null and a
            // value. orEmpty() gives Text a non-null string when addressError is null.
            AnimatedVisibility(
                visible = state.addressError != null,
                enter = fadeIn() + slideInVertically(),
                exit = fadeOut() + slideOutVertically(),
            ) {
                Text(
                    text = state.addressError.orEmpty(),
                    modifier = Modifier.padding(start = 4.dp, top = 2.dp),
                    color = FreeCourierColors.error,
                    fontSize = 11.sp,
                )
            }

            // This block appears only in exact-address mode. The status line depends on
            // mapConfirmed, and the coordinates line appears only once coordinates exist.
            if (state.freeCallExactAddressRequired) {
                Text(
                    if (state.mapConfirmed) "Точка доставки подтверждена" else "Подтвердите точку на карте",
                    color = FreeCourierColors.textPrimary,
                )
                // Locale.US fixes a dot as the decimal separator whatever the device locale, and
                // %.6f keeps six decimals. For example, 55.7512443 and 37.618423 show as
                // "55.751244, 37.618423".
                if (state.hasDeliveryCoordinates) {
                    Text(
                        "%.6f, %.6f".format(Locale.US, state.deliveryLat, state.deliveryLng),
                        color = FreeCourierColors.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                Text(
                    "Указания по доставке добавьте в комментарий для курьера.",
                    color = FreeCourierColors.textSecondary,
                )
            }

            // Each detail callback is bound directly to its view-model setter, so every change to
            // a detail field is reported straight to vm.
            FreeCourierDeliveryDetails(
                state = state,
                onType = vm::onDeliveryAddressTypeChange,
                onApartment = vm::onDeliveryApartmentChange,
                onEntrance = vm::onDeliveryEntranceChange,
                onFloor = vm::onDeliveryFloorChange,
                onIntercom = vm::onDeliveryIntercomChange,
                onComment = vm::onDeliveryCommentChange,
            )

            Spacer(Modifier.height(8.dp))
            // The caller handles paste, while recalculating and clearing coordinates go directly
            // to the view model.
            ClipboardCoordsIndicator(
                state = state,
                onPasteClick = onPasteCoordinatesClick,
                onConfirmClick = vm::confirmCoordinatesForAddress,
                onClearClick = vm::clearDeliveryCoordinates,
                enabled = enabled,
            )
        }
    }
}

/**
 * Shows one of two layouts. If coordinates are set, it shows their status and any warning.
 * Otherwise it shows what the last clipboard check found, next to a paste button.
 */
@Composable
private fun ClipboardCoordsIndicator(
    state: FreeCourierUiState,
    onPasteClick: () -> Unit,
    onConfirmClick: () -> Unit,
    onClearClick: () -> Unit,
    enabled: Boolean,
) {
    // This branch ends with an early return, so once coordinates exist the clipboard row and its
    // paste button are not shown.
    if (state.hasDeliveryCoordinates) {
        val changed = state.addressEditedAfterCoordinates
        // Red if the address was edited after the coordinates were chosen, green otherwise.
        val color = if (changed) FreeCourierColors.error else FreeCourierColors.onlineGreen
        Row(verticalAlignment = Alignment.CenterVertically) {
            CoordsDot(color)
            Spacer(Modifier.width(6.dp))
            // In exact-address mode the text still asks for confirmation on the map while
            // mapConfirmed is false, even though coordinates exist.
            Text(
                text = if (state.freeCallExactAddressRequired && !state.mapConfirmed) {
                    "Подтвердите координаты на карте"
                } else {
                    "Координаты доставки заданы"
                },
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Recalculate and reset appear only after such an edit. Recalculate calls
        // confirmCoordinatesForAddress and reset calls clearDeliveryCoordinates.
        if (changed) {
            Text(
                text = "Адрес изменён после выбора точки — проверьте её",
                modifier = Modifier.padding(start = 15.dp, top = 2.dp),
                color = FreeCourierColors.error,
                fontSize = 11.sp,
            )
            Row(modifier = Modifier.padding(start = 7.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = onConfirmClick, enabled = enabled) {
                    Text("Пересчитать")
                }
                TextButton(onClick = onClearClick, enabled = enabled) {
                    Text("Сбросить", color = FreeCourierColors.error)
                }
            }
        }
        return
    }

    // available needs both a finished clipboard check and a kind other than NONE. This gives three
    // cases: available shows green, checked but NONE shows red, and not yet checked shows a grey
    // hint.
    val available = state.clipboardChecked && state.clipboardCoordKind != ClipboardCoordKind.NONE
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            when {
                // The first matching branch wins, so available must come before the plain
                // clipboardChecked case. Otherwise a successful check would show the red message.
                available -> {
                    CoordsDot(FreeCourierColors.onlineGreen)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "В буфере есть координаты доставки",
                        color = FreeCourierColors.onlineGreen,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                state.clipboardChecked -> {
                    CoordsDot(FreeCourierColors.error)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "В буфере нет координат",
                        color = FreeCourierColors.error,
                        fontSize = 12.sp,
                    )
                }
                else -> {
                    CoordsDot(FreeCourierColors.textHint)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "Скопируйте координаты или ссылку Яндекс.Карт",
                        color = FreeCourierColors.textHint,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // The paste button is enabled only by !isBusy and ignores recipientChecked, so it can stay
        // clickable while the rest of the card is disabled.
        OutlinedButton(
            onClick = onPasteClick,
            enabled = !state.isBusy,
            shape = RoundedCornerShape(10.dp),
        ) {
            // While coordinates are being resolved, a 16dp spinner replaces the label inside the
            // button.
            if (state.isResolvingCoords) {
                CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            } else {
                Text("Вставить из буфера", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Draws a 9dp filled circle in the given colour, used as the status marker in every indicator row.
 */
@Composable
private fun CoordsDot(color: Color) {
    Box(Modifier.size(9.dp).background(color, CircleShape))
}
