/*
 * Organization form: name (required), INN, OGRN, legal address and director; save and cancel.
 */
package com.selnenix.vl.organization.edit.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.organization.edit.OrganizationEditUiState

@Composable
internal fun OrganizationEditScreen(
    state: OrganizationEditUiState,
    onBack: () -> Unit,
    onNameChange: (String) -> Unit,
    onInnChange: (String) -> Unit,
    onOgrnChange: (String) -> Unit,
    onAddressChange: (String) -> Unit,
    onDirectorChange: (String) -> Unit,
    onSave: () -> Unit,
) {
    Scaffold(topBar = { TopAppBar(title = { Text(if (state.isEditMode) "Организация" else "Новая организация") }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            listOf(
                Triple("Название", state.name, onNameChange),
                Triple("ИНН", state.inn, onInnChange),
                Triple("ОГРН", state.ogrn, onOgrnChange),
                Triple("Юридический адрес", state.address, onAddressChange),
                Triple("ФИО руководителя", state.directorFio, onDirectorChange),
            ).forEach { (label, value, onChange) ->
                OutlinedTextField(value, onChange, label = { Text(label) }, enabled = !state.isBusy, modifier = Modifier.fillMaxWidth())
            }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), content = ComposableSingletonsOrganizationEditScreen.cancelButtonContent)
                Button(onClick = onSave, enabled = !state.isBusy, modifier = Modifier.weight(1f)) { Text("Сохранить") }
            }
        }
    }
}
