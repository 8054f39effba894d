/*
 * Full-screen camera for documents and photo control: the preview and its overlay come from the
 * activity as views; the screen adds the title, the hint (faded while a shot is processed), close,
 * the lens switch and the shutter.
 */
package com.selnenix.vl.camera.components

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun DocumentCameraScreen(
    title: String,
    hint: String,
    hintAlpha: Float,
    switchHint: String,
    captureEnabled: Boolean,
    showSwitchButton: Boolean,
    showFrameHint: Boolean,
    onBackClick: () -> Unit,
    onCaptureClick: () -> Unit,
    onSwitchCameraClick: () -> Unit,
    createPreviewView: (Context) -> View,
    createOverlayView: (Context) -> View,
    onPreviewReady: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(factory = createPreviewView, modifier = Modifier.fillMaxSize())
        // The document frame is drawn only where a document is framed; selfies and photo control
        // show the whole preview.
        if (showFrameHint) AndroidView(factory = createOverlayView, modifier = Modifier.fillMaxSize())
        // Runs after the first composition is applied, so the factories have already run.
        LaunchedEffect(Unit) { onPreviewReady() }
        Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.SpaceBetween) {
            Box(Modifier.fillMaxWidth()) {
                Text(title, color = Color.White, modifier = Modifier.align(Alignment.Center))
                IconButton(onClick = onBackClick, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
                }
            }
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(hint, color = Color.White, modifier = Modifier.alpha(hintAlpha))
                Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (showSwitchButton) OutlinedButton(onClick = onSwitchCameraClick) { Text(switchHint, color = Color.White) }
                    Button(onClick = onCaptureClick, enabled = captureEnabled) { Text("Снять") }
                }
            }
        }
    }
}
