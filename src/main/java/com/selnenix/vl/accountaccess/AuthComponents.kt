/*
 * Compose building blocks shared by the sign-in screens, all drawn with the Material 3 theme's
 * colours, shapes and type. AuthScreen is the outer frame: it draws a fixed header and then runs
 * the caller's content. Inside that content, AuthCard groups controls, and the message, button,
 * phone card and the two text fields fill those groups. None of these composables holds state of
 * its own: each field shows the value it is given and hands edits back through onChange, each
 * action is a callback, and the enabled and loading flags come from the caller, so the screen's
 * state owner decides what every piece shows.
 */
package com.selnenix.vl.accountaccess

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Shared frame of the sign-in screens: optional back arrow, eyebrow line, round icon, title and
 * subtitle, then the caller's content in a scrolling column. description/subtitle, eyebrow/phase/
 * badge and onSignOut/onBack are the names the different callers use for the same slots.
 */
@Composable
fun AuthScreen(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    description: String? = null,
    subtitle: String? = description,
    eyebrow: String? = null,
    phase: String? = eyebrow,
    badge: String? = phase,
    onSignOut: (() -> Unit)? = null,
    onBack: (() -> Unit)? = onSignOut,
    backModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bar and keyboard insets are applied before verticalScroll, so the scrolling area ends
    // above the keyboard and the system bars. The padding comes after it and so belongs to the
    // scrolled content. Because of the 16 dp spacing, every child, the caller's content included,
    // is separated the same way.
    Column(
        modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The back arrow shows only when a handler is present. Since onBack falls back to
        // onSignOut, a caller that passes only onSignOut gets the same arrow. backModifier goes to
        // the button alone, not to the frame.
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = backModifier) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = MaterialTheme.colorScheme.onSurface)
            }
        }
        // Which parameter fills this line follows the default chain. A caller passing only eyebrow
        // = "Шаг 1" sees "Шаг 1", while an explicit phase or badge takes its place.
        badge?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.SemiBold) }
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
            // 14 dp of padding around a 32 dp icon makes the circular plate 60 dp across.
            Icon(icon, null, Modifier.padding(14.dp).size(32.dp), tint = MaterialTheme.colorScheme.primary)
        }
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        // Omitted when neither subtitle nor description is given; an explicit subtitle replaces
        // description.
        subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge) }
        // The caller's content runs inside the same column, so its children also get the 16 dp
        // gaps and scroll together with the header.
        content()
    }
}

/**
 * One block of a sign-in screen; the content is laid out as a column with even gaps.
 */
@Composable
fun AuthCard(content: @Composable ColumnScope.() -> Unit) {
    // The card spans the full width. The inner column adds 20 dp of padding and 12 dp between
    // children, tighter than the screen's 16 dp gaps.
    ElevatedCard(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.extraLarge) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/**
 * A note on a tinted plate; isError switches it to the error colours.
 */
@Composable
fun AuthMessage(text: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    // Background and text colours switch as a pair so the text keeps the matching contrast:
    // errorContainer with onErrorContainer, otherwise secondaryContainer with
    // onSecondaryContainer.
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = if (isError) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Text(text, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Full-width main action; while loading it shows a spinner instead of the label.
 */
@Composable
fun AuthPrimaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The 52 dp minimum keeps the button's height from following its content, so swapping the
    // label for the 22 dp spinner does not shrink it.
    Button(onClick, modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = MaterialTheme.shapes.large) {
        // loading only changes what is drawn; the button still reacts to clicks unless the caller
        // also passes enabled = false.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp) else Text(text)
    }
}

/**
 * Hidden single-line password input; the keyboard's Done runs onDone.
 */
@Composable
fun AuthPasswordField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Пароль",
) {
    // PasswordVisualTransformation masks only what is drawn, and onChange still receives the plain
    // text. The label defaults to "Пароль" and can be replaced, for example for a confirmation
    // field.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        shape = MaterialTheme.shapes.large,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}

/**
 * The number being confirmed, with an "Изменить" action that returns to phone entry.
 */
@Composable
fun AuthPhoneCard(
    phone: String,
    enabled: Boolean,
    onEdit: () -> Unit,
    modifier: Modifier = Modifier,
    editModifier: Modifier = Modifier,
) {
    Surface(modifier.fillMaxWidth(), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Phone, null, tint = MaterialTheme.colorScheme.primary)
            // The number is shown through AccountAccessRules.formatCallPhone rather than as
            // passed. weight(1f) lets it take the free space, so the edit button stays at the end
            // of the row.
            Text(AccountAccessRules.formatCallPhone(phone), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            // enabled affects only this button; the card itself is always drawn.
            TextButton(onClick = onEdit, modifier = editModifier, enabled = enabled) { Text("Изменить") }
        }
    }
}

/**
 * Digits-only code input; the keyboard's Done runs onDone.
 */
@Composable
fun VerificationCodeField(
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // NumberPassword only asks for a digit keyboard. Unlike the password field, no masking is
    // applied, so the code stays readable. The text still reaches onChange unfiltered, so any
    // digit or length check belongs to the caller.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text("Код") },
        singleLine = true,
        shape = MaterialTheme.shapes.large,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
    )
}
