/*
 * Renders one moderation row: it takes the post at the given index and hands it to
 * ModerationPostCard with the service city timezone and an enabled flag that is false while
 * loading.
 */
package com.selnenix.vl.community.moderation.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.selnenix.vl.CommunityModerationPostDto
import com.selnenix.vl.community.moderation.CommunityModerationUiState
import com.selnenix.vl.community.moderation.CommunityModerationViewModel

@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun LazyItemScope.ModerationItemContent(
    index: Int,
    items: List<CommunityModerationPostDto>,
    viewModel: CommunityModerationViewModel,
    state: CommunityModerationUiState,
) {
    val dto = items[index]
    // Keying each callback on the view model and post reuses the same lambda across
    // recompositions; approve passes an optional comment and reject a required reason.
    ModerationPostCard(
        dto,
        viewModel.serviceCityTimezone,
        !state.loading,
        remember(viewModel, dto) { { comment: String? -> viewModel.approve(dto.id, comment) } },
        remember(viewModel, dto) { { reason: String -> viewModel.reject(dto.id, reason) } },
    )
}
