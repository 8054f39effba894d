/*
 * Holds fixed Compose content for the listing-creation screen as properties of one object, so each
 * lambda is created once and the same instance is passed on every recomposition. The receiver type
 * of each property decides where it can go: LazyItemScope for list items, RowScope for button
 * content, or no receiver for plain slots. Texts come from string resources or literal Russian
 * strings, with colors from DirectoryColors.
 */
package com.selnenix.vl.directory.create

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.R
import com.selnenix.vl.directory.components.DirectoryColors
import com.selnenix.vl.directory.components.DirectoryLoadingState

/** Composable lambdas used by DirectoryCreateListingScreen. */
internal object DirectoryCreateListingScreenSingletons {
    /**
     * Fills the space inside the given padding and pins the loading indicator to the top-start
     * corner rather than centering it.
     */
    val loadingContent: @Composable ((paddingValues: PaddingValues) -> Unit) = { pad: PaddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad),
            contentAlignment = Alignment.TopStart,
        ) {
            DirectoryLoadingState()
        }
    }

    /**
     * Fixed text saying that edits to a published card appear only after moderator review, that
     * the current version shows until then, and that its photo and logo cannot change.
     */
    val publishedListingNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Карточка опубликована. Изменения увидят в справочнике после проверки модератором — до этого показывается текущая версия. Фото и логотип у опубликованной карточки не меняются.",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }

    /**
     * Fixed text saying a city service card is published at once, without a tariff or moderation,
     * and only residents of the user's city see it.
     */
    val cityServiceListingNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Служебная карточка города: публикуется сразу, без тарифа и модерации. Её видят только жители вашего города.",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = DirectoryColors.textSecondary,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }

    /**
     * Uses the info color at 12 sp, smaller than the 13 sp delete actions below.
     */
    val useProfilePhoneButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.directory_use_profile_phone),
            color = DirectoryColors.info,
            fontSize = 12.sp,
        )
    }

    /**
     * Empty spacer sized to the navigation bar inset, so the last list item is not hidden under
     * the system bar.
     */
    val navigationBarsSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.navigationBarsPadding())
    }

    val organizationLabel: @Composable () -> Unit = {
        Text("Организация")
    }

    val deleteLogoButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.directory_delete_logo_action),
            fontSize = 13.sp,
        )
    }

    val deletePhotosButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.directory_delete_photos_action),
            fontSize = 13.sp,
        )
    }

    /**
     * Reuses the profile_cancel string resource and sets the primary text color explicitly.
     */
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.profile_cancel),
            color = DirectoryColors.textPrimary,
        )
    }
}
