/*
 * Small Compose pieces for the legal screens: a back icon, button labels, an empty-list message,
 * and the card for one document showing its title and version.
 */
package com.selnenix.vl.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.LegalDocumentsBundleDto

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the second argument is the content
 * description read by accessibility services.
 */
@Composable internal fun legalBackIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = MaterialTheme.colorScheme.onSurface)
/**
 * The RowScope receiver limits these labels to row content, such as a button's slot.
 */
@Composable internal fun RowScope.legalRetryLabel() = Text("Повторить")
@Composable internal fun RowScope.legalTextButtonLabel() = Text("Обновить список")
@Composable internal fun LazyItemScope.legalNoDocumentsItem() = Text("Опубликованных документов для этого города пока нет.")
/**
 * One document of the list; a tap hands the document and its bundle, which carries the city, to onOpen.
 */
@Composable internal fun LegalDocumentListItem(doc: LegalDocumentDto, onOpen: (LegalDocumentDto, LegalDocumentsBundleDto) -> Unit, bundle: LegalDocumentsBundleDto) =
    OutlinedCard(onClick = { onOpen(doc, bundle) }, modifier = Modifier.fillMaxWidth()) {
        // The title has no bottom padding, so the version's 16dp top padding alone sets the gap
        // between them.
        Text(doc.title, Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp), style = MaterialTheme.typography.titleMedium)
        Text("Версия ${doc.versionNumber}", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
