/*
 * Holds fixed composable content for the community screen: a button label, several sized icons and
 * a post-invite row. Each is stored once as a parameterless lambda, so a caller can pass the same
 * instance into a slot. None holds state. Colors and text styles come from MaterialTheme when
 * composed, except two icons that are always tinted white.
 */
package com.selnenix.vl

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by the community screen.
 */
public object `ComposableSingletons$CommunityComposeActivityKt` {
  /**
   * Button label "New post" in the theme's labelLarge style.
   */
  internal val `lambda$1862524683`: @Composable () -> Unit = {
    Text(
      text = "Новый пост",
      style = MaterialTheme.typography.labelLarge
    )
  }

  /**
   * Refresh icon at 20dp with a fixed white tint that does not follow the color scheme.
   */
  internal val `lambda$1881841497`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Refresh,
      contentDescription = "Обновить",
      modifier = Modifier.size(20.dp),
      tint = Color.White
    )
  }

  /**
   * Uses the same 20dp white icon pattern, here a person icon described as "My posts".
   */
  internal val `lambda$-679824368`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Person,
      contentDescription = "Мои посты",
      modifier = Modifier.size(20.dp),
      tint = Color.White
    )
  }

  /**
   * Invite row inside 12dp horizontal and 10dp vertical padding, with its children centered
   * vertically.
   */
  internal val `lambda$-577745120`: @Composable () -> Unit = {
    Row(
      modifier = Modifier.padding(horizontal = 12.dp,
          vertical = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Clipping to CircleShape before painting the background makes the fill round; in the
      // reverse order the whole 34dp square would be filled.
      Box(
        modifier = Modifier.size(34.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center
      ) {
        // A null description makes accessibility services treat the icon as decoration, so the
        // texts beside it carry the meaning.
        Icon(
          imageVector = Icons.Filled.Add,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
      }
      Spacer(modifier = Modifier.width(10.dp))
      // Weight 1 gives this column all width left after padding, badge and gap. In a 300dp row
      // that is 300 − 24 − 34 − 10 = 232dp, and longer text is ellipsized.
      Column(
        modifier = Modifier.weight(1.0f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // The single-line title ("What's happening nearby?") keeps the row at a fixed height.
        Text(
          text = "Что происходит рядом?",
          color = MaterialTheme.colorScheme.onSurface,
          fontWeight = FontWeight.SemiBold,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodyMedium
        )
        // Subtitle in the muted variant color, also limited to one line.
        Text(
          text = "Напишите пост для жителей города",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
          style = MaterialTheme.typography.bodySmall
        )
      }
    }
  }

  /**
   * Close icon at 17dp, described as hiding the invitation.
   */
  internal val `lambda$2055619325`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "Скрыть приглашение",
      modifier = Modifier.size(17.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  /**
   * Outlined share icon at 18dp, described as sharing a post.
   */
  internal val `lambda$-299109142`: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Outlined.Share,
      contentDescription = "Поделиться публикацией",
      modifier = Modifier.size(18.dp),
      tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
  }

  // Content of the retry button shown when loading fails.
  internal val `lambda$1613024085`: @Composable RowScope.() -> Unit = {
    Text(
      text = "Повторить загрузку"
    )
  }
}
