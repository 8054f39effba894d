/*
 * Shared building blocks of the courier screens (also used by the errands screens): section card,
 * primary/secondary buttons, hero header, info banner, status and crystal chips, a loading
 * skeleton card and a selectable pill. Colours come from CourierColors, so every block follows the
 * active theme. Callers name some parameters differently (text/message, radius/cornerRadius,
 * text/value/tokens, drawable/drawableRes/crystalIcon, error/isError); each name is accepted.
 */
package com.selnenix.vl.courier.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun CourierSectionCard(
    modifier: Modifier = Modifier,
    radius: Dp = 16.dp,
    cornerRadius: Dp = radius,
    padding: Dp = 14.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius),
        color = CourierColors.cardBackground,
        border = BorderStroke(1.dp, CourierColors.cardBorder)
    ) {
        Column(Modifier.padding(padding), content = content)
    }
}

@Composable
fun CourierPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // While loading the button shows a spinner and ignores taps.
    Button(
        onClick = onClick,
        enabled = enabled && !loading,
        modifier = modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.gradientStart, contentColor = Color.White)
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    }
}

@Composable
fun CourierSecondaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(14.dp)
    ) {
        Text(text, color = CourierColors.textPrimary, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun CourierHeroHeader(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    modifier: Modifier = Modifier
) {
    KupolTopBar(title = title, modifier = modifier, subtitle = subtitle, onBack = onBack)
}

@Composable
fun CourierInfoBanner(
    text: String? = null,
    modifier: Modifier = Modifier,
    isWarning: Boolean = false,
    isError: Boolean = false,
    error: Boolean = isError,
    icon: ImageVector? = null,
    message: String? = null
) {
    val fg = when {
        error -> CourierColors.errorText
        isWarning -> CourierColors.warningText
        else -> CourierColors.infoText
    }
    val bg = when {
        error -> CourierColors.errorContainer
        isWarning -> CourierColors.warningContainer
        else -> CourierColors.infoContainer
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
        }
        Text(text ?: message.orEmpty(), color = fg, fontSize = 13.sp)
    }
}

@Composable
fun CourierStatusChip(
    label: String,
    textColor: Color,
    containerColor: Color,
    modifier: Modifier = Modifier
) {
    Text(
        label,
        modifier = modifier
            .background(containerColor, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        color = textColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
fun CourierCrystalChip(
    text: String? = null,
    @DrawableRes drawable: Int? = null,
    muted: Boolean = false,
    value: String? = null,
    @DrawableRes drawableRes: Int? = null,
    tokens: String? = null,
    @DrawableRes crystalIcon: Int? = null,
    modifier: Modifier = Modifier
) {
    val icon = drawable ?: drawableRes ?: crystalIcon
    Row(
        modifier = modifier
            .alpha(if (muted) 0.5f else 1f)
            .background(CourierColors.tonalSurface, RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text ?: value ?: tokens.orEmpty(), color = CourierColors.crystal, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        if (icon != null) {
            Spacer(Modifier.width(4.dp))
            Icon(painterResource(icon), null, Modifier.size(14.dp), tint = Color.Unspecified)
        }
    }
}

@Composable
fun CourierCardSkeleton(modifier: Modifier = Modifier) {
    CourierSectionCard(modifier) {
        Box(Modifier.fillMaxWidth(0.6f).height(16.dp).background(CourierColors.tonalSurface, RoundedCornerShape(6.dp)))
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(12.dp).background(CourierColors.tonalSurfaceLow, RoundedCornerShape(6.dp)))
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth(0.8f).height(12.dp).background(CourierColors.tonalSurfaceLow, RoundedCornerShape(6.dp)))
    }
}

@Composable
fun CourierPill(title: String, active: Boolean, onClick: () -> Unit) {
    Text(
        title,
        modifier = Modifier
            .background(if (active) CourierColors.gradientStart else CourierColors.tonalSurface, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (active) Color.White else CourierColors.textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
