/*
 * Provides shared, stateless Compose pieces for the food customer screens. Each function draws
 * only from its parameters and reports taps through callbacks. Colors come from FoodColors and the
 * Material theme. Screens typically combine them as FoodTopBar, scrolling content, then
 * FoodBottomBar holding FoodPrimaryAction, with FoodLoadingBox, FoodErrorState or FoodEmptyState
 * replacing the content while loading, on failure or when there is nothing to show.
 */
package com.selnenix.vl.food_customer.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Общие элементы экранов покупателя еды: шапка, нижняя панель, состояния загрузки/ошибки/пусто,
 * строки выбора, чипы и цены.
 */

@Composable
fun FoodTopBar(
    title: String,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = emptyRowEnd,
) {
    // background comes before statusBarsPadding, so the bar color also fills the area behind the
    // status bar while the row's content is pushed below it.
    Row(
        modifier = Modifier.fillMaxWidth().background(FoodColors.screenBg).statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = FoodColors.textPrimary)
        }
        // weight(1f) lets the title take the width left between the back button and the actions. A
        // long title is cut to one line with an ellipsis, so the actions are never pushed off
        // screen.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = FoodColors.textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // actions run in RowScope after the title, so callers can use row modifiers such as weight
        // or alignment inside them.
        actions()
    }
}

/**
 * Pins content to the bottom of the screen on a shadowed card surface. Content is laid out in a
 * ColumnScope, so a caller that needs items side by side wraps them in its own Row.
 */
@Composable
fun FoodBottomBar(content: @Composable ColumnScope.() -> Unit) {
    // navigationBarsPadding is applied inside the Surface, so the surface color runs under the
    // navigation bar while the content stays above it.
    Surface(color = FoodColors.cardBg, shadowElevation = 8.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
            content = content,
        )
    }
}

/** Главная кнопка экрана; пока идёт запрос, вместо текста крутится индикатор и нажатия не принимаются. */
@Composable
fun FoodPrimaryAction(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    supportingText: String? = null,
) {
    // The caller's modifier is applied first and fillMaxWidth and a 52 dp height are added after
    // it. A weight set by the caller therefore still decides the button's share of a row. While
    // loading, the button is disabled even if enabled is true.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !loading,
        shape = MaterialTheme.shapes.medium,
    ) {
        // The indicator replaces both the text and the supporting text, so the button keeps its
        // size but shows no price while loading.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Text(text, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The supporting text follows the label in bold after an 8 dp gap, for example "В
            // корзину 960 ₽".
            if (supportingText != null) {
                Spacer(Modifier.width(8.dp))
                Text(supportingText, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
fun FoodLoadingBox() {
    // Fills all available space and centers a single indeterminate spinner.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

@Composable
fun FoodErrorState(message: String, onRetry: () -> Unit) {
    // Shows a centered column: offlineBadge, then the message, then a retry button that calls
    // onRetry. It fills the whole available area.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        offlineBadge()
        Text(message, color = FoodColors.textSecondary, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        OutlinedButton(onClick = onRetry, content = retryLabel)
    }
}

/**
 * Пустое состояние: крупный заголовок (если есть), основной текст, пояснение и, при наличии,
 * кнопка действия.
 */
@Composable
fun FoodEmptyState(
    text: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    title: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The caller's modifier comes before the 24 dp padding. spacedBy with CenterVertically keeps 8
    // dp between children and centers the group when the column is taller than its content.
    Column(
        modifier = modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(40.dp), tint = FoodColors.textHint)
        // title and subtitle are each drawn only when non-null; text is always drawn.
        title?.let { Text(it, style = MaterialTheme.typography.titleMedium, color = FoodColors.textPrimary, textAlign = TextAlign.Center) }
        Text(text, style = MaterialTheme.typography.bodyMedium, color = FoodColors.textSecondary, textAlign = TextAlign.Center)
        subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = FoodColors.textHint, textAlign = TextAlign.Center) }
        // The button needs both actionText and onAction. If either one is null, no button is drawn
        // at all.
        if (actionText != null && onAction != null) {
            OutlinedButton(onClick = onAction) { Text(actionText) }
        }
    }
}

@Composable
fun FoodDivider() {
    HorizontalDivider(color = FoodColors.divider)
}

@Composable
fun FoodSectionHeader(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, color = FoodColors.textPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

@Composable
fun FoodSkeletonBlock(modifier: Modifier = Modifier, height: Dp, radius: Dp = 6.dp) {
    // Width is left to the caller's modifier, and the height must be given. clip comes before
    // background, so the fill follows the rounded corners of the given radius.
    Box(modifier.height(height).clip(RoundedCornerShape(radius)).background(FoodColors.fieldBg))
}

@Composable
fun FoodChoiceChip(
    text: String? = null,
    selected: Boolean,
    onClick: () -> Unit,
    label: String? = text,
) {
    // The chip shows label if set, otherwise text, otherwise an empty string. Since label defaults
    // to text, passing only text is enough, and passing neither gives a chip with no label.
    FilterChip(selected = selected, onClick = onClick, label = { Text(label ?: text.orEmpty()) })
}

@Composable
fun FoodCheckMark(selected: Boolean, size: Dp = 22.dp) {
    // When selected, the circle is filled with the brand color and has a brand border. Otherwise
    // it is transparent with a cardBorder outline 1.5 dp wide.
    Box(
        modifier = Modifier.size(size).clip(CircleShape)
            .background(if (selected) FoodColors.brand else Color.Transparent)
            .border(1.5.dp, if (selected) FoodColors.brand else FoodColors.cardBorder, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The check icon is 70% of the circle: at the default 22 dp it is 15.4 dp.
        if (selected) Icon(Icons.Filled.Check, contentDescription = null, tint = FoodColors.onBrand, modifier = Modifier.size(size * 0.7f))
    }
}

@Composable
fun FoodCostRow(label: String, value: String, color: Color? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = FoodColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // A null color falls back to textPrimary, so callers pass a color only to highlight a
        // value.
        Text(value, color = color ?: FoodColors.textPrimary, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/** Строка раздела, которая раскрывается по нажатию: значок, заголовок, значение и вторая строка. */
@Composable
fun FoodDisclosureRow(
    icon: ImageVector,
    title: String,
    value: String,
    expanded: Boolean,
    onClick: () -> Unit,
    value2: (@Composable () -> Unit)? = null,
) {
    // The whole row is clickable. expanded only switches the chevron between ExpandLess and
    // ExpandMore; the caller draws the expanded content itself.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = FoodColors.brand)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = FoodColors.textSecondary, style = MaterialTheme.typography.labelMedium)
            Text(value, color = FoodColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
            // value2 is optional composable content placed under the value inside the weighted
            // column.
            value2?.invoke()
        }
        Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null, tint = FoodColors.textHint)
    }
}

@Composable
fun FoodOptionRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    leadingIcon: ImageVector? = null,
) {
    // The row and the RadioButton both call onClick, so a tap anywhere on the row works. selected
    // only controls what the radio button shows.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no leadingIcon, the title starts directly at the row's padding and no 12 dp spacer
        // is added.
        leadingIcon?.let {
            Icon(it, contentDescription = null, tint = FoodColors.textSecondary)
            Spacer(Modifier.width(12.dp))
        }
        Text(title, modifier = Modifier.weight(1f), color = FoodColors.textPrimary, style = MaterialTheme.typography.bodyLarge)
        RadioButton(selected = selected, onClick = onClick)
    }
}

/** Цена и, если старая цена выше, она же зачёркнутой рядом. */
@Composable
fun FoodPriceText(price: Int, oldPrice: Int? = null, style: TextStyle = MaterialTheme.typography.titleMedium) {
    Row(verticalAlignment = Alignment.Bottom) {
        // Sale styling needs oldPrice to be non-null and strictly greater than price. For example,
        // price 250 with oldPrice 300 shows the price in saleAccent next to a struck-through "300
        // ₽". With oldPrice 250 or null, only the plain price is shown.
        Text("$price ₽", style = style, fontWeight = FontWeight.Bold, color = if (oldPrice != null && oldPrice > price) FoodColors.saleAccent else FoodColors.textPrimary)
        if (oldPrice != null && oldPrice > price) {
            Spacer(Modifier.width(6.dp))
            Text("$oldPrice ₽", style = MaterialTheme.typography.bodySmall, color = FoodColors.oldPriceColor, textDecoration = TextDecoration.LineThrough)
        }
    }
}

@Composable
fun FoodStatusChip(
    text: String,
    tone: FoodStatusTone,
    modifier: Modifier = Modifier,
    emphasized: Boolean = false,
) {
    // This when has no else branch, so every FoodStatusTone needs a branch here for the code to
    // compile.
    val color = when (tone) {
        FoodStatusTone.Positive -> FoodColors.statusOpen
        FoodStatusTone.Negative -> MaterialTheme.colorScheme.error
        FoodStatusTone.Accent -> FoodColors.brand
        FoodStatusTone.Warning -> FoodColors.saleAccent
        FoodStatusTone.Neutral -> FoodColors.textSecondary
    }
    // RoundedCornerShape(50) is 50 percent of the size, which makes a pill shape. When emphasized,
    // the chip has a solid fill with white text; otherwise it uses the tone color at 12% alpha
    // behind text in the full tone color.
    Text(
        text = text,
        modifier = modifier.clip(RoundedCornerShape(50))
            .background(if (emphasized) color else color.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = if (emphasized) Color.White else color,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
fun OpenStatusDot(isOpen: Boolean) {
    // Draws an 8 dp circle in statusOpen when isOpen is true and statusClosed when it is false.
    Box(Modifier.size(8.dp).clip(CircleShape).background(if (isOpen) FoodColors.statusOpen else FoodColors.statusClosed))
}
