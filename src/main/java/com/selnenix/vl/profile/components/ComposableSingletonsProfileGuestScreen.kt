package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Composable singletons for ProfileGuestScreen.kt.
 * These lambdas avoid closure re-allocation on each recomposition.
 */

// Label for the phone field
internal val phoneLabel: @Composable () -> Unit = { Text("Телефон") }

// Label for the password field
internal val passwordLabel: @Composable () -> Unit = { Text("Пароль") }

// Content of the login button
internal val loginButtonText: @Composable RowScope.() -> Unit = {
    Text("Войти", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

// Content of the access / registration button
internal val accessButtonText: @Composable RowScope.() -> Unit = { Text("Получить доступ / Регистрация", fontSize = 14.sp) }

// Back navigation icon
internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
