/*
 * Holds ready-made composable lambdas that fill the content slots of buttons and message fields on
 * a ride details sheet. Button contents take a RowScope receiver, matching the row-based content
 * slot of Material 3 buttons, while the prompt and hint labels take no receiver. Each lambda is
 * created once at file level and is stateless.
 */
package com.selnenix.vl.carpool.ride_details.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R

/**
 * Содержимое кнопок, подписей и подсказок для `RideDetailsSheet`.
 */
internal val callButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Call, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Позвонить", fontSize = 14.sp)
}

/**
 * Uses the same layout as the call button: 18dp icon, 6dp gap, 14sp text. The icon has no content
 * description, so accessibility services read only the text beside it.
 */
internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Скопировать", fontSize = 14.sp)
}

/**
 * Response action labels use 13sp, one step below the 14sp of the call and copy buttons.
 */
internal val acceptButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_responses_accept), fontSize = 13.sp)
}

internal val rejectButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_responses_reject), fontSize = 13.sp)
}

internal val completeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_responses_complete), fontSize = 13.sp)
}

internal val rateButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_responses_rate), fontSize = 13.sp)
}

internal val messagePromptLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.carpool_response_message_prompt))
}

internal val messageHintLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.carpool_response_message_hint))
}

/**
 * No font size is set here, so the text takes the style supplied by the enclosing button.
 */
internal val sendTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_response_send))
}

/**
 * Reads the platform's cancel string from android.R rather than from the app's own resources.
 */
internal val cancelTextButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.cancel))
}

/**
 * Shows the same resource as messageHintLabel but is a separate value, so editing one leaves the
 * other unchanged.
 */
internal val messageHintLabelAlt: @Composable () -> Unit = {
    Text(stringResource(R.string.carpool_response_message_hint))
}

internal val sendTextButtonLabelAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.carpool_response_send))
}

internal val cancelTextButtonLabelAlt: @Composable RowScope.() -> Unit = {
    Text(stringResource(android.R.string.cancel))
}
