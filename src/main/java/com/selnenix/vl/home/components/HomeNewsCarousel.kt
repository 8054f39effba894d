/*
 * The latest city news in a horizontal row under a "Новости" header with a link to the whole feed.
 * With no news the header and the link still show.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.MainActivity
import com.selnenix.vl.NewsItemDto
import com.selnenix.vl.home.HomeC

/**
 * The caller supplies the list in display order; this composable neither sorts nor filters it.
 */
@Composable
internal fun HomeNewsCarousel(newsItems: List<NewsItemDto>, onSeeAllNews: () -> Unit, onNewsClick: (NewsItemDto) -> Unit, modifier: Modifier = Modifier) {
    // The header row and the carousel are stacked with an 8 dp gap. The header is drawn even when
    // newsItems is empty.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // SpaceBetween pushes the "Все новости" link to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Новости", color = HomeC.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Only the link text is clickable, not the whole header row.
            Text("Все новости", color = HomeC.textLink, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onSeeAllNews))
        }
        // The LazyRow composes only the cards near the visible area, with 12 dp between cards.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Items are keyed by news id, so ids must be unique within the list; a card keeps its
            // state when the list is reloaded in a new order.
            items(newsItems, key = { it.id }) { news ->
                Column(
                    modifier = Modifier.width(220.dp).clip(RoundedCornerShape(16.dp)).background(HomeC.card)
                        .clickable { onNewsClick(news) },
                ) {
                    // A missing or blank cover drops the image entirely, so cards without one are
                    // shorter than cards with one.
                    if (!news.coverImageUrl.isNullOrBlank()) {
                        // The image has a fixed 110 dp height, and Crop fills the 220 dp width by
                        // trimming the picture rather than stretching it.
                        AsyncImage(model = news.coverImageUrl, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().height(110.dp))
                    }
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The title is cut to two lines with an ellipsis.
                        Text(news.title, color = HomeC.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // publishedAt may be null, for example in news rebuilt from the cache
                        // without a date, and it is passed to formatNewsDate as it is.
                        Text(MainActivity.formatNewsDate(news.publishedAt), color = HomeC.textSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
