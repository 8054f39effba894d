/*
 * Renders a profile card that lists the user's organizations with their token counts and offers a
 * button to add one. ProfileOrganizationsContent builds a header subtitle from the loading flag
 * and the list. It then draws one OrganizationRow per organization, separated by dividers. Each
 * row's clicks go back to the caller's callbacks, already bound to that row's organization. The
 * edit action appears only where the organization's owner id matches the current user. All state
 * belongs to the caller; this code only reads the list and flags it is given.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.selnenix.vl.auth.AuthRepository.UserOrganization

@Composable
fun ProfileOrganizationsContent(
    organizations: List<UserOrganization>,
    loading: Boolean,
    currentUserId: Int,
    onAdd: () -> Unit,
    onEdit: (UserOrganization) -> Unit,
    onOpenFood: (UserOrganization) -> Unit,
) {
    ProfileCard {
        // Loading takes precedence over the list contents, so a non-empty list still shows the
        // loading text while a refresh runs. Otherwise two organizations holding 5 and 7 tokens
        // give "2 орг. · 12 жетонов".
        val subtitle = when {
            loading -> "Загрузка…"
            organizations.isEmpty() -> "Нет организаций"
            else -> "${organizations.size} орг. · ${organizations.sumOf { it.tokens }} жетонов"
        }
        ProfileCardHeader(
            icon = Icons.Default.Business,
            title = "Организации",
            subtitle = subtitle,
            verticalPadding = 10.dp,
            trailing = {
                if (loading) {
                    // The spinner is drawn only while loading; otherwise the header's action slot
                    // stays empty.
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp),
                        color = ProfileColors.info,
                        strokeWidth = 2.dp,
                    )
                }
            },
        )
        ProfileDivider()
        // The empty-state text appears only once loading has finished, so an empty list that is
        // still loading shows just the header.
        if (!loading && organizations.isEmpty()) {
            Text(
                text = "Нет организаций",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = ProfileColors.textSecondary,
            )
        }
        // Rows are still drawn during loading when the list is non-empty. canEdit requires both
        // ids to be positive, so a zero or negative id, such as both being 0, never counts as a
        // match.
        organizations.forEachIndexed { index, org ->
            val canEdit = org.ownerUserId > 0 && currentUserId > 0 && org.ownerUserId == currentUserId
            OrganizationRow(
                term = org,
                isOwner = canEdit,
                onEdit = { onEdit(org) },
                onOpenFood = { onOpenFood(org) },
            )
            // Dividers go only between rows and not after the last one: with three organizations,
            // indices 0 and 1 get one each.
            if (index < organizations.lastIndex) {
                ProfileDivider(startPadding = 16.dp)
            }
        }
        // The add button is always present, even while loading or when the list is empty.
        Button(
            onClick = onAdd,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            shape = RoundedCornerShape(14.dp),
        ) {
            // No description is given because the adjacent text already labels the button.
            Icon(Icons.Default.Add, contentDescription = null)
            Spacer(modifier = Modifier.width(8.dp))
            Text("Добавить организацию")
        }
    }
}

/**
 * The weighted column takes the remaining width, so the icon buttons keep their fixed 36dp size at
 * the row's end. A long name is cut to one line with an ellipsis.
 */
@Composable
private fun OrganizationRow(
    term: UserOrganization,
    isOwner: Boolean,
    onEdit: () -> Unit,
    onOpenFood: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = term.name,
                style = MaterialTheme.typography.bodyLarge,
                color = ProfileColors.textPrimary,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "${term.tokens} жетонов",
                style = MaterialTheme.typography.bodySmall,
                color = ProfileColors.textSecondary,
            )
        }
        // This button appears in every row regardless of ownership.
        IconButton(
            onClick = onOpenFood,
            modifier = Modifier.size(36.dp),
        ) {
            Icon(
                Icons.Default.Assignment,
                contentDescription = "Путевые листы",
                tint = ProfileColors.info.copy(alpha = 0.85f),
                modifier = Modifier.size(18.dp),
            )
        }
        // For non-owners the edit button is left out entirely rather than disabled, which gives
        // the name column an extra 36dp.
        if (isOwner) {
            IconButton(
                onClick = onEdit,
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    Icons.Default.Edit,
                    contentDescription = "Изменить",
                    tint = ProfileColors.info.copy(alpha = 0.85f),
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
