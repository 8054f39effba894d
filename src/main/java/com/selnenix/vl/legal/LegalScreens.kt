/*
 * Renders the Compose screens for a city's legal documents: a list of documents and one document's
 * full text. Both public screens wrap their body in LegalLayout, which supplies the themed
 * surface, a back button and a title bar. Both hand Loading and Error states to LegalStatus and
 * draw Content themselves. The screens hold no load state of their own: callers pass a
 * LegalLoadState and receive back, retry and open events through callbacks.
 */
package com.selnenix.vl.legal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.selnenix.vl.LegalDocumentDetailDto
import com.selnenix.vl.LegalDocumentDto
import com.selnenix.vl.LegalDocumentsBundleDto
import com.selnenix.vl.home.ThemedScreenSurface

/**
 * Shared scaffold for both screens. The content lambda runs in ColumnScope beneath the divider, so
 * callers' children stack under the header and may use weight.
 */
@Composable
private fun LegalLayout(
    title: String,
    tag: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    ThemedScreenSurface {
        // The test tag is applied before safeDrawingPadding, so the tagged node spans the full
        // screen while the header and content are inset away from system bars and cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .testTag(tag)
                .safeDrawingPadding(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button's tag is built from the layout tag, so with "legal-list" it
                // becomes "legal-list-back" and the two screens' back buttons stay distinguishable
                // in tests.
                IconButton(onClick = onBack, modifier = Modifier.testTag("$tag-back")) {
                    legalBackIcon()
                }
                // Weight 1f gives the title whatever width the icon button leaves, so a long title
                // wraps instead of pushing the row past the screen edge.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 12.dp),
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            content()
        }
    }
}

/**
 * Shows a spinner for Loading, or the error message and a retry button for Error. For Content it
 * draws an empty padded column, because both screens render their content themselves.
 */
@Composable
private fun LegalStatus(
    state: LegalLoadState<*>,
    onRetry: () -> Unit,
) {
    // Vertical scrolling keeps a long error message and the retry button reachable on short
    // screens.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        when (state) {
            LegalLoadState.Loading -> {
                CircularProgressIndicator()
                Text("Загрузка документов…", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            is LegalLoadState.Error -> {
                Text(
                    state.message,
                    color = MaterialTheme.colorScheme.error,
                )
                Button(onClick = onRetry, modifier = Modifier.testTag("legal-retry")) {
                    legalRetryLabel()
                }
            }
            is LegalLoadState.Content -> Unit
        }
    }
}

@Composable
fun LegalDocumentsListScreen(
    state: LegalLoadState<LegalDocumentsBundleDto>,
    readOnlyCity: Boolean,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (LegalDocumentDto, LegalDocumentsBundleDto) -> Unit,
) {
    LegalLayout(
        title = "Правовые документы",
        tag = "legal-list",
        onBack = onBack,
    ) {
        when (state) {
            // Loading and Error share the status view, so only Content reaches the list below.
            LegalLoadState.Loading, is LegalLoadState.Error -> LegalStatus(state, onRetry)
            is LegalLoadState.Content -> {
                val dto = state.value
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The header is a lazy item, so it scrolls away with the documents rather than
                    // staying fixed.
                    item {
                        Text(
                            text = "Документы города «${dto.serviceCityName}»",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        // The extra note appears only when the caller marks the city as read-only.
                        if (readOnlyCity) {
                            Text(
                                "Город указан только для просмотра документов. " +
                                    "Сервисный город для регистрации определяется отдельно.",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                        // Reuses onRetry as a reload action while content is already shown.
                        TextButton(onClick = onRetry) {
                            legalTextButtonLabel()
                        }
                    }
                    // For an empty list, this adds the placeholder and the items call below adds
                    // zero rows, so only the header and the placeholder appear.
                    if (dto.documents.isEmpty()) {
                        item {
                            legalNoDocumentsItem()
                        }
                    }
                    // LazyColumn requires unique keys, so each document type may appear at most
                    // once in the bundle. Keying by type also keeps a row's state with its
                    // document if the order changes. Each row also receives the whole bundle,
                    // matching the two-argument onOpen callback.
                    items(
                        count = dto.documents.size,
                        key = { index -> dto.documents[index].type },
                    ) { index ->
                        LegalDocumentListItem(dto.documents[index], onOpen, dto)
                    }
                }
            }
        }
    }
}

@Composable
fun LegalDocumentScreen(
    state: LegalLoadState<LegalDocumentDetailDto>,
    onBack: () -> Unit,
    onRetry: () -> Unit,
) {
    LegalLayout(
        title = "Правовой документ",
        tag = "legal-document",
        onBack = onBack,
    ) {
        when (state) {
            LegalLoadState.Loading, is LegalLoadState.Error -> LegalStatus(state, onRetry)
            is LegalLoadState.Content -> {
                // SelectionContainer makes the title, the version line and the body text
                // selectable for copying.
                SelectionContainer {
                    // The scroll state lives only while the Content branch stays in composition. A
                    // switch to Loading or Error and back starts again at the top.
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("legal-document-scroll")
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        Text(
                            text = state.value.title,
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        // Joins the version number and the city name with a middle dot; for
                        // example, version 3 in city X renders as "Версия 3 · X".
                        Text(
                            text = "Версия ${state.value.versionNumber} · ${state.value.serviceCityName}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The tag lets tests find the body text separately from the title and the
                        // version line.
                        Text(
                            text = state.value.renderedText,
                            style = MaterialTheme.typography.bodyLarge,
                            modifier = Modifier.testTag("legal-document-text"),
                        )
                    }
                }
            }
        }
    }
}
