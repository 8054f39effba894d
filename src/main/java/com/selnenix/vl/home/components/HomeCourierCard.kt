/*
 * Shown while the signed-in courier is on the line: how long the shift has run, and a tap that
 * opens the courier cabinet.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.home.HomeC

/**
 * The whole card is one tap target. applyCourierProfile leaves the elapsed text empty when the
 * courier is offline or lastOnlineAt is missing or unreadable.
 */
@Composable
internal fun HomeCourierCard(profile: CourierProfileDto, onlineElapsed: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The clip comes before the background and clickable, so the fill and the ripple follow the
    // rounded corners. The padding comes after clickable, so the padded area is also tappable.
    Column(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(HomeC.onlineBg)
            .clickable(onClick = onClick).padding(16.dp),
    ) {
        Text("Вы на линии", color = HomeC.onOnlineBg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // With empty elapsed text this line is left out, and the card shows only the title and the
        // link.
        if (onlineElapsed.isNotBlank()) Text("На линии $onlineElapsed", color = HomeC.onOnlineBg, fontSize = 14.sp)
        Text("Открыть кабинет курьера", color = HomeC.textLink, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
    }
}
