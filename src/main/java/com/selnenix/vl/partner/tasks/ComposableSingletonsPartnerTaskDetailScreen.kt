/*
 * Holds fixed list-item contents for the task detail lazy list: a centered loading spinner,
 * spacers of 8 and 4 dp, two section headers drawn by PartnerSectionHeader, and an empty-state
 * line for participants. Each value is a top-level lambda with the LazyItemScope receiver that
 * LazyListScope.item takes as its content. It is created once and then reused, so recomposition
 * does not allocate a new lambda. The values share no state, and the caller decides their order in
 * the list.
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
import com.selnenix.vl.partner.components.PartnerSectionHeader

/**
 * The Row fills the width so that Arrangement.Center can center the spinner horizontally, and the
 * 24 dp padding on every side sets the item's height around it.
 */
public val taskDetailLoadingItem: @Composable LazyItemScope.() -> Unit =
    {
        Row(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // No progress value is passed, so the indicator is indeterminate and keeps spinning
            // for as long as this item stays in the list.
            CircularProgressIndicator(
                color = PartnerColors.info,
                strokeWidth = 2.dp
            )
        }
    }

public val taskDetailLargeSpacerItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(8.dp))
    }

public val spacerBeforeAchievementsItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(4.dp))
    }

public val achievementsHeaderItem: @Composable LazyItemScope.() -> Unit =
    {
        PartnerSectionHeader(
            "Достижения"
        )
    }

public val spacerAfterAchievementsHeaderItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(4.dp))
    }

/**
 * This has the same 4 dp height as the other small spacers, but each spacer is its own lambda, so
 * changing one height leaves the others as they are.
 */
public val spacerAfterAchievementsItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(4.dp))
    }

public val spacerBeforeParticipantsItem: @Composable LazyItemScope.() -> Unit =
    {
        Spacer(modifier = Modifier.height(4.dp))
    }

public val participantsHeaderItem: @Composable LazyItemScope.() -> Unit =
    {
        PartnerSectionHeader(
            "Участники"
        )
    }

/**
 * The secondary color and 14 sp size keep this empty-state line less prominent than the section
 * header above it.
 */
public val noParticipantsItem: @Composable LazyItemScope.() -> Unit =
    {
        Text(
            text = "Пока нет участников",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = PartnerColors.textSecondary,
            fontSize = 14.sp
        )
    }
