/*
 * Renders the splash layout for SplashActivity, which passes in the version it read. Background
 * and text colours come from MaterialTheme, so they follow the active colour scheme.
 */
package com.selnenix.vl

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Стартовый экран: логотип из R.drawable.logo по центру и версия приложения под ним.
 */
@Composable
fun SplashContent(versionName: String) {
    // Arrangement.Center places the image, spacer and text as one block in the vertical middle,
    // and CenterHorizontally centres each child across the width.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.size(280.dp)
        )
        // Fixed 12 dp gap between the logo and the version line.
        Spacer(modifier = Modifier.height(12.dp))
        // onBackground keeps the label readable against the colour set on the column.
        Text(
            text = "Версия: $versionName",
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
