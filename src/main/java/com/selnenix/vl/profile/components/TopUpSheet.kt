/*
 * Shows a bottom sheet where the user enters a top-up amount in rubles and, when emailRequired is
 * set, an e-mail for the receipt, then passes both to onPay. The raw text of both fields is kept
 * in remembered state, and amount, emailValid and canPay are recomputed from it on every
 * recomposition. The quick-amount chips write into the same amount text, so the chips and the
 * field always show one value. The pay button calls onPay only while canPay holds, and isLoading
 * disables the button and replaces its label with a spinner. Closing the sheet goes through
 * onDismiss.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Быстрые суммы для chips. */
private val QUICK_AMOUNTS = listOf(100, 300, 500, 1000)

/**
 * Bottom-sheet выбора суммы пополнения баланса.
 *
 * Поле суммы + быстрые chips + прогресс.
 *
 * [emailRequired] — нужен e-mail для чека; тогда показываем поле.
 *
 * @param onDismiss закрыть шит.
 * @param onPay создать платёж на сумму (в рублях) с e-mail или null.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun TopUpSheet(
    isLoading: Boolean,
    emailRequired: Boolean,
    onDismiss: () -> Unit,
    onPay: (amountRubles: Int, email: String?) -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open at full height instead of stopping at a
    // half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var amountText by remember { mutableStateOf("") }
    var emailText by remember { mutableStateOf("") }

    // An empty or unparsable field gives 0, which keeps canPay false. The field keeps at most 7
    // digits, so the value is at most 9999999 and fits in an Int. For example, "" gives 0 and
    // "500" gives 500.
    val amount = amountText.filter(Char::isDigit).toIntOrNull() ?: 0
    // Минимальная проверка e-mail.
    val email = emailText.trim()
    val emailValid = email.contains("@") && email.contains(".") && email.length >= 5
    // The e-mail check counts only when emailRequired is true. For example, with amount 300, no
    // loading and emailRequired false, canPay is true whatever emailText holds.
    val canPay = amount > 0 && !isLoading && (!emailRequired || emailValid)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = ProfileColors.cardBackground,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Пополнить баланс",
                color = ProfileColors.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "Введите сумму в рублях. Кристаллы будут начислены автоматически после оплаты.",
                color = ProfileColors.textSecondary,
                fontSize = 13.sp,
            )

            // Non-digits are dropped on every edit, and the text is capped at 7 characters. A
            // pasted "1 000" therefore becomes "1000".
            OutlinedTextField(
                value = amountText,
                onValueChange = { v -> amountText = v.filter(Char::isDigit).take(7) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Сумма, ₽") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )

            // Быстрые суммы — выбор подставляет значение в поле.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip counts as selected by the parsed amount, not the raw text. Typing "0300"
                // parses to 300 and highlights the 300 chip. Tapping a chip replaces the whole
                // field text.
                QUICK_AMOUNTS.forEach { quick ->
                    FilterChip(
                        selected = amount == quick,
                        onClick = { amountText = quick.toString() },
                        label = { Text("$quick ₽") },
                    )
                }
            }

            // When emailRequired is false, the hint and e-mail field are not shown, and onPay
            // receives null for the e-mail.
            if (emailRequired) {
                Text(
                    text = "Для электронного чека укажите e-mail — он сохранится в вашем профиле.",
                    color = ProfileColors.textSecondary,
                    fontSize = 13.sp,
                )
                // isError shows only once something is typed, so the empty field is not marked red
                // at first. The value is trimmed on each edit, so leading and trailing spaces
                // never reach emailText.
                OutlinedTextField(
                    value = emailText,
                    onValueChange = { v -> emailText = v.trim() },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("E-mail") },
                    isError = emailText.isNotEmpty() && !emailValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
            }

            // onClick checks canPay again even though enabled already follows it. The e-mail is
            // passed trimmed, or as null when it is not required.
            Button(
                onClick = {
                    if (canPay) onPay(amount, if (emailRequired) emailText.trim() else null)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canPay,
                colors = ButtonDefaults.buttonColors(
                    containerColor = ProfileColors.gradientMid,
                    contentColor = Color.White,
                ),
            ) {
                // While loading, canPay is false, so the button is disabled and shows the spinner
                // and progress text instead.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp).padding(end = 4.dp),
                        color = Color.White,
                        strokeWidth = 2.dp,
                    )
                    Text(text = "Создаём платёж…", fontSize = 15.sp)
                } else {
                    // The amount appears in the label only when it is positive. For example, 500
                    // shows "Оплатить 500 ₽", and 0 shows plain "Оплатить".
                    Text(
                        text = if (amount > 0) "Оплатить $amount ₽" else "Оплатить",
                        fontSize = 15.sp,
                    )
                }
            }
        }
    }
}
