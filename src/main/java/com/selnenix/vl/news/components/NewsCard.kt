/*
 * Renders one news item as a tappable rounded card: a cropped cover image on top, then the title,
 * optional preview text and a footer row with the date and a read label. The image URL and the
 * date string are derived from the item through NewsApi and MainActivity before layout. A tap
 * anywhere on the card calls onClick.
 */
package com.selnenix.vl.news.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.MainActivity
import com.selnenix.vl.NewsApi
import com.selnenix.vl.NewsItemDto

@Composable
fun NewsCard(
    item: NewsItemDto,
    placeholderRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Prefers the cover image and falls back to the first gallery entry; with neither, null is
    // passed to resolveMediaUrl.
    val mediaUrl = NewsApi.resolveMediaUrl(item.coverImageUrl ?: item.gallery.firstOrNull())
    val dateText = MainActivity.formatNewsDate(item.publishedAt)

    // The shadow is applied before clip so it is drawn outside the clipped corners; clickable
    // comes after clip and background so the touch ripple stays inside the same 14dp rounded
    // shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The same resource serves as both placeholder and error image, so a null or failing URL
        // still fills the fixed 180dp band, cropped to the card width.
        AsyncImage(
            model = mediaUrl,
            contentDescription = item.title,
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp),
            placeholder = painterResource(id = placeholderRes),
            error = painterResource(id = placeholderRes),
            contentScale = ContentScale.Crop,
        )

        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A blank title is replaced by a fixed fallback label, so the heading never collapses
            // to empty.
            Text(
                text = item.title.ifBlank { "Новость" },
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )

            // Skipped when blank, so no empty line with its 5dp top padding appears.
            if (item.previewText.isNotBlank()) {
                Text(
                    text = item.previewText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    modifier = Modifier.padding(top = 5.dp),
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (dateText.isNotBlank()) {
                    Text(
                        text = dateText,
                        color = MaterialTheme.colorScheme.outline,
                        fontSize = 12.sp,
                    )
                }
                // Takes all leftover width, pushing the read label to the right edge even when the
                // date is hidden.
                Spacer(modifier = Modifier.weight(1f))
                // Only a visual cue; taps are handled by the card's clickable modifier.
                Text(
                    text = "Читать →",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
