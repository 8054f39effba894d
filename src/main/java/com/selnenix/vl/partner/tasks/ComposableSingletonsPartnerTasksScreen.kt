/*
 * Holds reusable lazy-list item contents for the task list screen: an indeterminate spinner
 * centered in a full-width row, 8 dp and 4 dp spacers, and an empty-state line. Each is a
 * top-level value that is created once and passed where a LazyItemScope item body is expected.
 */
package com.selnenix.vl.partner.tasks

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.partner.PartnerColors

/**
 * The layout matches the detail screen's loading item, but this is a separate value, so changing
 * one screen's spinner leaves the other unchanged.
 */
public val tasksLoadingItem: @Composable LazyItemScope.() -> Unit =
    {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            CircularProgressIndicator(
                color = PartnerColors.info,
                strokeWidth = 2.dp
            )
        }
    }

public val tasksLargeSpacerItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(8.dp))
    }

public val tasksSmallSpacerItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(4.dp))
    }

/**
 * The 18 dp vertical padding and 15 sp text are larger than those of the participants empty-state
 * line, which gives an empty task list a taller placeholder.
 */
public val noActiveTasksItem: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = "Активных заданий нет",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            color = PartnerColors.textSecondary,
            fontSize = 15.sp
        )
    }
