/*
 * Invites a guest to sign in. Both buttons lead to the same sign-in screen, which registers a new
 * phone as it goes.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.home.HomeC

/**
 * Gives no click handling to the card itself; only the two buttons act, and both call onLogin.
 */
@Composable
internal fun HomeGuestBanner(onLogin: () -> Unit, modifier: Modifier = Modifier) {
    // The shape is given to background, not clip, so only the fill is rounded; nothing inside is
    // cut to the corners.
    Column(
        modifier = modifier.fillMaxWidth().background(HomeC.card, RoundedCornerShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The heading is fixed text with no dependence on state.
        Text("Войдите, чтобы пользоваться сервисами города", color = HomeC.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // The two buttons sit side by side with an 8 dp gap; their labels come from
        // ComposableSingletonsHomeGuestBanner.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onLogin, content = ComposableSingletonsHomeGuestBanner.loginButtonText)
            // The outlined button calls the same onLogin as the filled one, so the screen cannot
            // tell the two taps apart.
            OutlinedButton(onClick = onLogin, content = ComposableSingletonsHomeGuestBanner.registerButtonText)
        }
    }
}
