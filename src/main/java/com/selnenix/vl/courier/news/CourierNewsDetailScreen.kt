/*
 * Shows one courier news item, driven by a state flow from the view model: a spinner while
 * loading, a message with a retry button on error, or the article once content arrives. The
 * article has an optional image, a title, a publication time and an HTML body. The body is shown
 * in a platform TextView. Before that, its font-size tags are rewritten so that sizes survive HTML
 * parsing.
 */
package com.selnenix.vl.courier.news

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierNewsItemDto
import com.selnenix.vl.NewsApi
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.ui.KupolTopBar
import kotlin.text.Regex
import kotlin.text.RegexOption

@Composable
fun CourierNewsDetailScreen(
    vm: CourierNewsDetailViewModel,
    onBack: () -> Unit,
) {
    // Each new state the view model emits triggers a recomposition, which picks one of the three
    // branches below.
    val state by vm.uiState.collectAsState()

    CourierCabinetTheme {
        Column(
            modifier = Modifier.fillMaxSize().background(CourierColors.screenBackground),
        ) {
            NewsDetailHeader(onBack)

            // Binding the state to a local lets each branch smart-cast it and read its message or
            // item.
            when (val current = state) {
                is CourierNewsDetailUiState.Loading -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = CourierColors.info)
                    }
                }

                is CourierNewsDetailUiState.Error -> {
                    // The error branch only forwards the tap; any reload and any switch back to
                    // the loading state come from the view model's retry.
                    NewsDetailError(current.message) { vm.retry() }
                }

                is CourierNewsDetailUiState.Content -> {
                    NewsDetailContent(current.item)
                }
            }
        }
    }
}

@Composable
private fun NewsDetailHeader(onBack: () -> Unit) {
    KupolTopBar(title = "Новость", onBack = onBack)
}

@Composable
private fun NewsDetailContent(dto: CourierNewsItemDto) {
    // The scroll comes before the padding, so the 16dp inset scrolls with the text. The
    // navigation-bar padding keeps the last lines clear of the system bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(16.dp),
    ) {
        // The image block and its spacer appear only when the resolved URL is non-null and not
        // blank, so an item without a picture starts directly with its title.
        NewsApi.resolveMediaUrl(dto.imageUrl)?.takeIf { it.isNotBlank() }?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = dto.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                contentScale = ContentScale.FillWidth,
            )
            Spacer(Modifier.height(16.dp))
        }

        Text(dto.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Schedule,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(6.dp))
            // The time is always formatted in the Moscow zone, whatever the device's own zone is.
            Text(
                CourierFormatters.dateTime(dto.publishedAt, "Europe/Moscow"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(18.dp))

        HtmlBody(dto.body)

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun HtmlBody(html: String, modifier: Modifier = Modifier) {
    // The colors are read here because the update lambda is not composable and cannot read
    // MaterialTheme. Passing them as captured ints also makes update run again when the theme
    // changes.
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val linkColor = MaterialTheme.colorScheme.primary.toArgb()

    // The factory runs once per view instance. The update lambda runs on first layout and again
    // when the html or either color changes, and each run parses the body again.
    AndroidView(
        factory = { context ->
            TextView(context).apply {
                textSize = 16f
                setLineSpacing(0f, 1.3f)
                // Without this movement method, links in the parsed HTML would be drawn but would
                // not respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        modifier = modifier.fillMaxWidth(),
        update = { view ->
            view.setTextColor(textColor)
            view.setLinkTextColor(linkColor)
            view.text = HtmlCompat.fromHtml(prepareCourierNewsHtml(html), HtmlCompat.FROM_HTML_MODE_LEGACY)
        },
    )
}

@Composable
private fun NewsDetailError(message: String, onRetry: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            Button(
                onClick = onRetry,
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
            ) {
                Text("Повторить")
            }
        }
    }
}

// Replaces <font size=N> with nested <small>/<big> tags, since Html rendering ignores the size attribute;
// the pass is repeated to handle nested font tags.
private fun prepareCourierNewsHtml(raw: String): String {
    // Group 1 is attributes before size, group 2 its digits, group 3 attributes after, group 4 the
    // content up to the matching closing font tag, which may hold font tags one level deep. Size
    // needs whitespace before it, so a font tag with no size attribute never matches.
    val fontSizeRegex = Regex("""<font([^>]*)\s+size=["']?(\d+)["']?([^>]*)>((?:(?!</?font\b)[\s\S]|<font\b[^>]*>(?:(?!</?font\b)[\s\S])*</font>)*?)</font>""", RegexOption.IGNORE_CASE)
    var result = raw
    // Each pass rewrites the outer font tags it finds but copies their content verbatim. A nested
    // sized tag is therefore only converted on a later pass, so nesting deeper than six levels
    // keeps its raw size attribute.
    repeat(6) {
        result = fontSizeRegex.replace(result) { match ->
            val before = match.groupValues[1]
            // A number too large for Int makes toIntOrNull return null. For example,
            // size=99999999999 falls back to 3 and is treated as normal size.
            val size = match.groupValues[2].toIntOrNull() ?: 3
            val after = match.groupValues[3]
            val content = match.groupValues[4]
            // The rebuilt tag keeps the other attributes, such as color, but drops size. A later
            // pass cannot match it again, because the regex needs a size attribute.
            val attrs = (before + after).trim()
            // With no other attributes the font tag is removed entirely, so <font size=4>x</font>
            // becomes just <big>x</big>.
            val openTag = if (attrs.isBlank()) "" else "<font $attrs>"
            val closeTag = if (attrs.isBlank()) "" else "</font>"
            // Sizes 1 and 2 shrink the text and 3 leaves it unchanged. Size 4 enlarges it one
            // step, and 5 or more enlarges it two steps. For example, <font color=red
            // size=6>x</font> becomes <big><big><font color=red>x</font></big></big>.
            when {
                size <= 2 -> "<small>$openTag$content$closeTag</small>"
                size == 4 -> "<big>$openTag$content$closeTag</big>"
                size >= 5 -> "<big><big>$openTag$content$closeTag</big></big>"
                else -> "$openTag$content$closeTag"
            }
        }
    }
    return result
}
