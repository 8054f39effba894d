/*
 * Provides shared pieces for the directory screens: a gradient header, plus loading,
 * error-with-retry and empty placeholders. The header picks its leading slot from two optional
 * arguments. Each placeholder applies the caller's modifier first and then chains its own fill and
 * padding. The error placeholder only reports presses through onRetry and holds no retry state
 * itself.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Gradient header of the directory screens; leadingContent replaces the back button. */
@Composable
fun DirectoryHeroHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    leadingContent: (@Composable () -> Unit)? = null,
) {
    // statusBarsPadding is applied after the background. The gradient therefore also paints behind
    // the status bar, while the row's content is pushed below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.horizontalGradient(listOf(DirectoryColors.gradientStart, DirectoryColors.gradientEnd)))
            .statusBarsPadding()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When both leadingContent and onBack are given, leadingContent wins. With neither, the
        // title starts at the row edge with only its own start padding.
        when {
            leadingContent != null -> leadingContent()
            onBack != null -> IconButton(onClick = onBack) { DirectoryDetailScreenComposables.backIconWhite() }
        }
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
    }
}

@Composable
fun DirectoryLoadingState(modifier: Modifier = Modifier) {
    // Fills all the space it is given and centres a spinner in the info colour.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = DirectoryColors.info)
    }
}

@Composable
fun DirectoryErrorState(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The message and the retry button are centred together as one group. onRetry is called on
    // each press of the button.
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = DirectoryColors.error, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))
        // The button label comes from the shared repeatText composable in
        // DirectoryComponentsComposables.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = DirectoryColors.info),
            content = DirectoryComponentsComposables.repeatText,
        )
    }
}

@Composable
fun DirectoryEmptyState(message: String, modifier: Modifier = Modifier) {
    // Unlike the other placeholders, this one fills only the width. Inside a scrolling list it
    // takes just the height of its text plus padding.
    Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(message, color = DirectoryColors.textSecondary, textAlign = TextAlign.Center)
    }
}
