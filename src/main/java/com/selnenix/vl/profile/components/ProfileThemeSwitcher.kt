/*
 * Shows a profile card with a three-segment control for picking the app theme and saves the
 * choice. ProfileThemeSwitcher loads the stored ThemeMode into remembered state, hands it with the
 * labelled modes to AppearanceCard, and on a click updates that state and writes it back through
 * ThemePreference.set. AppearanceCard keeps no state of its own; it only draws the segments and
 * reports which mode was clicked.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selnenix.vl.ThemeMode
import com.selnenix.vl.ThemePreference

@Composable
fun ProfileThemeSwitcher(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Since remember has no key, the stored preference is read only when this composable enters
    // composition, not on each recomposition.
    var mode by remember { mutableStateOf(ThemePreference.get(context)) }
    // The pair order fixes the segment order from left to right and the index each segment passes
    // to itemShape.
    val modes = listOf(ThemeMode.AUTO to "Авто", ThemeMode.LIGHT to "Светлая", ThemeMode.DARK to "Тёмная")

    AppearanceCard(
        modes = modes,
        activeMode = mode,
        onModeSelected = { newMode ->
            if (mode != newMode) {
                // Clicking the segment that is already active does nothing, so the preference is
                // written only when the mode actually changes.
                mode = newMode
                ThemePreference.set(context, newMode)
            }
        },
        modifier = modifier
    )
}

@Composable
private fun AppearanceCard(
    modes: List<Pair<ThemeMode, String>>,
    activeMode: ThemeMode,
    onModeSelected: (ThemeMode) -> Unit,
    modifier: Modifier = Modifier
) {
    ProfileCard(modifier = modifier) {
        ProfileCardHeader(
            icon = Icons.Outlined.Palette,
            title = "Оформление"
        )
        // Top padding is zero so the row sits right under the header, while the sides and bottom
        // get 16 dp.
        Column(
            modifier = Modifier
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                // Passing index and modes.size to itemShape gives only the first and last segments
                // rounded outer corners.
                modes.forEachIndexed { index, (mode, label) ->
                    SegmentedButton(
                        selected = activeMode == mode,
                        onClick = { onModeSelected(mode) },
                        shape = SegmentedButtonDefaults.itemShape(index, modes.size),
                        colors = SegmentedButtonDefaults.colors(
                            activeContainerColor = MaterialTheme.colorScheme.primary,
                            activeContentColor = MaterialTheme.colorScheme.onPrimary,
                            activeBorderColor = MaterialTheme.colorScheme.primary,
                            inactiveContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            inactiveBorderColor = MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        // With maxLines = 1, each label stays on a single line within its segment.
                        Text(label, maxLines = 1)
                    }
                }
            }
        }
    }
}
