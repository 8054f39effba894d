/*
 * Renders a full-screen incoming balance top-up request and formats ruble amounts for it.
 * OperatorTopupIncomingScreen holds no state: the caller passes the request data, the isProcessing
 * flag, an optional note and two callbacks, and must recompose with new values to change what is
 * shown. The gradient box holds a centred column with the header, an optional repeat badge, the
 * amount from formatRub, the crystal count, an info card built from InfoRow rows, the optional
 * note and the two buttons.
 */
package com.selnenix.vl

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Полноэкранный экран входящей заявки на пополнение баланса:
 * сумма ₽, число кристаллов, сведения о заявке и кнопки
 * «Взять в работу» / «Позже».
 */
@Composable
private fun OperatorTopupIncomingScreen(
    requestId: Int,
    repeatCount: Int,
    amount: Int,
    crystals: Int,
    serviceCity: String?,
    bank: String? = null,
    kit: String? = null,
    isProcessing: Boolean,
    note: String?,
    onAccept: () -> Unit,
    onLater: () -> Unit,
) {
    // Three colour stops run from top to bottom; the brush is rebuilt on every recomposition.
    val gradient = Brush.verticalGradient(
        listOf(
            Color(0xFF0F172A),
            Color(0xFF1E1B4B),
            Color(0xFF312E81),
        )
    )
    // Padding comes after background, so the gradient fills the whole screen while the content is
    // inset by 22dp on each side.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(gradient)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the logo as decorative for accessibility services;
            // clip follows size, so the circle is cut from the 72dp bounds.
            Image(
                painter = painterResource(R.mipmap.ic_launcher),
                contentDescription = null,
                modifier = Modifier.size(72.dp).clip(CircleShape),
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "ВЕКТОР",
                color = Color(0xFFC7D2FE),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "Пополнение баланса",
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
            )
            // The badge appears only from the second alert on; a repeatCount of 1, 0 or a negative
            // value shows nothing.
            if (repeatCount > 1) {
                Spacer(Modifier.height(8.dp))
                // A 999dp corner radius is larger than half the badge height, so both ends become
                // fully round and the badge is pill-shaped.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color(0xFFF59E0B))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // repeatCount 2 gives the plain repeat text; 3 or more gives the urgent text.
                    val badge = if (repeatCount >= 3) "СРОЧНО · повтор"
                    else "Повторное оповещение"
                    Text(
                        text = badge,
                        color = Color(0xFF1F2937),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(22.dp))
            // Сумма ₽ — самый важный контент экрана, поэтому крупный шрифт.
            Text(
                text = formatRub(amount),
                color = Color.White,
                fontSize = 46.sp,
                fontWeight = FontWeight.Black,
            )
            // The count is inserted as is, so zero or a negative value is printed unchanged before
            // the fixed word.
            Text(
                text = "$crystals кристаллов",
                color = Color(0xFFA5B4FC),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(22.dp))

            // Суб-инфо (город/банк/комплект). Опциональны — пустая или null
            // строка просто не показывается.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(Color(0x33FFFFFF))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The request number row is always shown; the city, bank and kit rows below are
                // added only when their values are not blank.
                InfoRow("Заявка", "№$requestId")
                // isNullOrBlank smart-casts serviceCity to a non-null String inside the branch,
                // which is what lets it be passed to InfoRow's String parameter.
                if (!serviceCity.isNullOrBlank()) {
                    InfoRow("Сервисный город", serviceCity)
                }
                if (!bank.isNullOrBlank()) {
                    InfoRow("Банк", bank)
                }
                if (!kit.isNullOrBlank()) {
                    InfoRow("Комплект", kit)
                }
                // This value is fixed text and does not depend on any time passed in.
                InfoRow("Ожидание", "только что поступила")
            }
            // Unlike the info rows, note is checked only for null, so an empty string still adds
            // the spacer and an empty text.
            if (note != null) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = note,
                    color = Color(0xFFFCA5A5),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(26.dp))
            // Disabling while isProcessing blocks repeated accept taps until the caller clears the
            // flag, and the label switches to the progress text.
            Button(
                onClick = onAccept,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                enabled = !isProcessing,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF6366F1),
                ),
            ) {
                Text(
                    text = if (isProcessing) "Принимаем…" else "Взять в работу",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(10.dp))
            // This button has no enabled argument, so it stays tappable even while isProcessing is
            // true.
            OutlinedButton(
                onClick = onLater,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("Позже", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = "Заявка останется в очереди. Деньги не зачисляются автоматически.",
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * InfoRow places a dimmer label and a bold white value side by side, 10dp apart, on one row of the
 * info card.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = label,
            color = Color(0xFFC7D2FE),
            fontSize = 13.sp,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = value,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun formatRub(value: Int): String {
    // Zero and negative amounts show a dash instead of a ruble figure.
    if (value <= 0) return "—"
    // %,d groups digits using the default locale's separator, and only commas are then replaced
    // with spaces. For example, 1500000 becomes "1,500,000" in a comma-grouping locale, which
    // gives "1 500 000 ₽"; under other locales the separator stays as the locale formats it.
    val s = "%,d".format(value).replace(',', ' ')
    return "$s ₽"
}
