/*
 * Full-screen camera for the profile photo: the preview and its overlay come from the activity as
 * views; the screen adds the title, the hint, close and the shutter.
 */
package com.selnenix.vl.camera.components

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * The activity supplies both views and handles the shutter through onCapture; the screen keeps no
 * state, so whether the shutter works comes only from captureEnabled.
 */
@Composable
fun AvatarCameraScreen(
    title: String,
    hint: String,
    captureEnabled: Boolean,
    onClose: () -> Unit,
    onCapture: () -> Unit,
    createPreviewView: (Context) -> View,
    createOverlay: (Context) -> View,
    onViewReady: () -> Unit,
) {
    // Children stack in order: preview at the bottom, overlay above it, controls on top, so
    // reordering these lines changes what covers what.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // AndroidView calls its factory once when it enters composition and keeps that view across
        // recompositions.
        AndroidView(factory = createPreviewView, modifier = Modifier.fillMaxSize())
        AndroidView(factory = createOverlay, modifier = Modifier.fillMaxSize())
        // Runs after the first composition is applied, so both factories have already run.
        LaunchedEffect(Unit) { onViewReady() }
        // SpaceBetween pins the title row to the top and the hint with the shutter to the bottom,
        // and systemBarsPadding keeps them clear of the system bars while the camera views fill
        // the screen.
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Box(Modifier.fillMaxWidth()) {
                Text(title, color = Color.White, modifier = Modifier.align(Alignment.Center))
                // CenterStart follows layout direction, so close sits on the left in left-to-right
                // layouts and on the right otherwise.
                IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
                }
            }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(hint, color = Color.White)
                // While captureEnabled is false the button ignores taps.
                Button(onClick = onCapture, enabled = captureEnabled, modifier = Modifier.padding(top = 12.dp)) { Text("Снять") }
            }
        }
    }
}
