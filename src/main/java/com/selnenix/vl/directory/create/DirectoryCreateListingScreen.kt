/*
 * Renders the create-or-edit form for a directory listing from DirectoryCreateListingViewModel's
 * uiState. Each field change goes straight to a view model setter, and the form redraws from the
 * new state, so the screen keeps no form data of its own. Logo and photo picking start through the
 * caller's callbacks. Their results appear only once the view model's state holds them. The
 * Editing state also decides which sections exist: placement choice needs organizations and a
 * non-official listing, and media sections are hidden when editing a published listing.
 */
package com.selnenix.vl.directory.create

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.DirectoryApi
import com.selnenix.vl.directory.components.DirectoryColors
import com.selnenix.vl.directory.components.DirectoryEmptyState
import com.selnenix.vl.directory.components.DirectoryHeroHeader
import com.selnenix.vl.directory.components.DirectoryTheme

/**
 * Form to create or edit a listing: placement (individual or organization), texts, contacts, logo
 * and up to five photos. Pickers are started by the caller; submit goes to the view model.
 */
@Composable
fun DirectoryCreateListingScreen(
    vm: DirectoryCreateListingViewModel,
    onClose: () -> Unit,
    onPickLogo: () -> Unit,
    onPickPhotos: () -> Unit,
) {
    val uiState by vm.uiState.collectAsState()
    DirectoryTheme {
        Column(Modifier.fillMaxSize().background(DirectoryColors.screenBackground)) {
            val editing = uiState as? DirectoryCreateListingUiState.Editing
            // The title reflects edit mode only once the state is Editing. Loading and Error show
            // the new-listing title.
            DirectoryHeroHeader(title = if (editing?.isEditMode == true) "Редактирование карточки" else "Новая карточка", onBack = onClose)
            // Error shows its message as a plain empty state without a retry button. Closing is
            // still possible through the header.
            when (val state = uiState) {
                is DirectoryCreateListingUiState.Loading -> DirectoryCreateListingScreenSingletons.loadingContent(PaddingValues())
                is DirectoryCreateListingUiState.Error -> DirectoryEmptyState(state.message)
                is DirectoryCreateListingUiState.Editing -> EditingForm(state, vm, onClose, onPickLogo, onPickPhotos)
            }
        }
    }
}

@Composable
private fun EditingForm(
    state: DirectoryCreateListingUiState.Editing,
    vm: DirectoryCreateListingViewModel,
    onClose: () -> Unit,
    onPickLogo: () -> Unit,
    onPickPhotos: () -> Unit,
) {
    val form = state.form
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The published and official notes are independent checks, so both can show at once.
        if (state.isPublishedEdit) item(content = DirectoryCreateListingScreenSingletons.publishedListingNote)
        if (state.isOfficial) item(content = DirectoryCreateListingScreenSingletons.cityServiceListingNote)
        // Placement chips appear only for non-official listings when at least one organization
        // exists.
        if (!state.isOfficial && form.orgs.isNotEmpty()) item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = form.placementType == PlacementType.INDIVIDUAL, onClick = { vm.setPlacementType(PlacementType.INDIVIDUAL) }, label = { Text("Частное лицо") })
                FilterChip(selected = form.placementType == PlacementType.ORGANIZATION, onClick = { vm.setPlacementType(PlacementType.ORGANIZATION) }, label = DirectoryCreateListingScreenSingletons.organizationLabel)
            }
        }
        // The organization list depends on placementType alone. Each row and its radio button
        // select the same org id.
        if (form.placementType == PlacementType.ORGANIZATION) items(form.orgs, key = { "org_${it.id}" }) { org ->
            Row(Modifier.fillMaxWidth().clickable { vm.setSelectedOrg(org.id) }, verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = form.selectedOrgId == org.id, onClick = { vm.setSelectedOrg(org.id) })
                Text(org.name)
            }
        }
        item { Field("Название", form.title, vm::setTitle, form.titleError) }
        item { Field("Описание", form.description, vm::setDescription, form.descriptionError, singleLine = false) }
        item {
            // contactsError is shown under the phone field only, since no other contact field
            // receives it.
            Field("Телефон", form.phone, vm::setPhone, form.contactsError)
            TextButton(onClick = vm::useProfilePhone, content = DirectoryCreateListingScreenSingletons.useProfilePhoneButtonContent)
        }
        item { Field("WhatsApp", form.whatsapp, vm::setWhatsapp) }
        item { Field("Telegram", form.telegram, vm::setTelegram) }
        item { Field("Адрес", form.address, vm::setAddress) }
        item { Field("Часы работы", form.workingHours, vm::setWorkingHours) }
        item { Field("Сайт", form.website, vm::setWebsite, form.websiteError) }
        if (!state.isPublishedEdit) {
            item {
                // The preview prefers a newly picked Uri, then the existing URL unless it is
                // marked for deletion. For example, after markLogoForDeletion with no new pick,
                // logo is null, and both the preview and the delete button vanish.
                val logo: Any? = form.newLogoUri ?: form.existingLogoUrl?.takeIf { !form.deleteExistingLogo }?.let { DirectoryApi.resolveMediaUrl(it) }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (logo != null) PhotoThumb(logo, null)
                    OutlinedButton(onClick = onPickLogo) { Text("Логотип") }
                    if (logo != null) TextButton(onClick = vm::markLogoForDeletion, content = DirectoryCreateListingScreenSingletons.deleteLogoButtonContent)
                }
            }
            item {
                // Once existing photos are marked for deletion they are treated as an empty list,
                // which also hides their delete button.
                val existing = if (form.deleteExistingPhotos) emptyList() else form.existingPhotoUrls
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Existing photos get no remove control; only newly picked ones can be removed
                    // one by one.
                    items(existing.size) { index -> PhotoThumb(DirectoryApi.resolveMediaUrl(existing[index]), null) }
                    // Removing a new photo sends the list without that index. For example,
                    // removing index 1 of [a, b, c] sets [a, c].
                    val newItems = PhotoPickerItemContent(form.newPhotoUris) { idx -> vm.setNewPhotos(form.newPhotoUris.filterIndexed { i, _ -> i != idx }) }
                    items(form.newPhotoUris.size) { index -> newItems(this, index) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onPickPhotos) { Text("Добавить фото") }
                    if (existing.isNotEmpty()) TextButton(onClick = vm::markPhotosForDeletion, content = DirectoryCreateListingScreenSingletons.deletePhotosButtonContent)
                }
            }
        }
        // Progress text is shown only while it is non-blank.
        if (state.submitProgress.isNotBlank()) item { Text(state.submitProgress, color = DirectoryColors.textSecondary) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Save is disabled during submission, which blocks a second submit. Cancel stays
                // enabled throughout.
                Button(onClick = vm::submit, enabled = !state.isSubmitting) { Text("Сохранить") }
                OutlinedButton(onClick = onClose, content = DirectoryCreateListingScreenSingletons.cancelButtonContent)
            }
        }
        item(content = DirectoryCreateListingScreenSingletons.navigationBarsSpacer)
    }
}

/**
 * A single form field. Any non-null error both puts the field in its error state and shows the
 * message below it, and null clears both.
 */
@Composable
private fun Field(label: String, value: String, onChange: (String) -> Unit, error: String? = null, singleLine: Boolean = true) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        singleLine = singleLine,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Square photo preview; with onRemove it gets a remove button (newly picked photos only). */
@Composable
internal fun PhotoThumb(uri: Any?, onRemove: (() -> Unit)?) {
    Box(Modifier.size(72.dp)) {
        AsyncImage(model = (uri as? Uri) ?: uri, contentDescription = null, modifier = Modifier.fillMaxSize())
        // The remove button is drawn only when onRemove is given. It overlays the top-end corner
        // at 24 dp inside the 72 dp box.
        if (onRemove != null) IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Убрать фото", tint = DirectoryColors.error)
        }
    }
}
