/*
 * Renders the home screen from a HomeUiState snapshot and hands user actions to callbacks supplied
 * by the caller. A maintenance flag short-circuits to a full-screen notice. Otherwise the screen
 * stacks a top bar, an optional refresh bar and one scrolling list. The list always holds the
 * module grid, the news carousel and the version footer, and adds guest, error, courier,
 * storefront, delivery and promo cards only when their state is present. Module taps go through a
 * local guard that may open an auth or disabled dialog instead, and the list's scroll position
 * drives a derived flag that switches the promo carousel on and off.
 */
package com.selnenix.vl.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnenix.vl.NewsItemDto
import com.selnenix.vl.R
import com.selnenix.vl.home.HomeBannerDto
import com.selnenix.vl.home.HomeC
import com.selnenix.vl.home.HomeModuleDto
import com.selnenix.vl.home.HomeUiState
import com.selnenix.vl.home.HomeUpdateUiState
import com.selnenix.vl.home.isBannerHalfVisible

/**
 * Stateless apart from two remembered dialog slots and the list scroll state; everything else is
 * read from state and updateState on each recomposition.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    updateState: HomeUpdateUiState,
    onUpdateClick: () -> Unit,
    onRefresh: () -> Unit,
    onKpp: () -> Unit,
    onCourier: () -> Unit,
    onCarpool: () -> Unit,
    onDirectory: () -> Unit,
    onFood: () -> Unit,
    onCommunity: () -> Unit,
    onModuleClick: (HomeModuleDto) -> Unit,
    onCommunityHold: () -> Unit,
    onAvatarClick: () -> Unit,
    onNotificationClick: () -> Unit,
    onSeeAllNews: () -> Unit,
    onNewsClick: (NewsItemDto) -> Unit,
    onCourierCardClick: () -> Unit,
    onStorefrontCardClick: () -> Unit,
    onStorefrontDeliveriesClick: () -> Unit,
    onStorefrontSwitchClick: () -> Unit,
    onStorefrontSelected: (Int) -> Unit,
    onStorefrontPickerDismiss: () -> Unit,
    onDeliveryCardClick: () -> Unit,
    onDeliveryChatClick: () -> Unit,
    onPromoClick: (HomeBannerDto) -> Unit,
    onPromoImpression: (HomeBannerDto) -> Unit,
    modifier: Modifier = Modifier
) {
    // When maintenance is on, nothing below this block is composed, including the dialogs and the
    // list.
    if (state.showMaintenance) {
        // The notice fills the whole area on black so no home content shows through.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The logo is decorative, so it has a null content description.
                Image(
                    painter = painterResource(R.drawable.logo),
                    contentDescription = null,
                    modifier = Modifier.size(220.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = "Технические работы\nПриложение скоро возобновит работу",
                    modifier = Modifier.padding(top = 20.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Returning here keeps the maintenance screen free of the dialogs, top bar and list.
        return
    }
    // Holds the title of the module a guest tried to open; non-null means the login dialog is
    // showing.
    var authRequiredService by remember { mutableStateOf<String?>(null) }
    // Holds the disabled module that was tapped; non-null means its explanation dialog is showing.
    var disabledModule by remember { mutableStateOf<HomeModuleDto?>(null) }

    // Returns the action to run for a tap on dto. The checks are ordered, so guest status wins
    // over enabled. For example, a guest tapping a disabled module whose screenKey is not
    // "directory_home" sees the login dialog, not the disabled one. Only a signed-in user, or a
    // guest on the directory module, can reach the onModuleClick branch, and only if the module is
    // enabled.
    fun guardModule(dto: HomeModuleDto): () -> Unit =
        when {
            // Реестр/заведения разрешены гостю; остальным модулям нужен профиль.
            state.isGuest && dto.screenKey != "directory_home" ->
                { -> authRequiredService = dto.title }

            // Reached only by signed-in users or by a guest on the directory module.
            !dto.enabled -> { -> disabledModule = dto }
            else -> { -> onModuleClick(dto) }
        }

    // Both buttons clear the slot first, so the dialog closes before login navigation starts
    // through onAvatarClick.
    authRequiredService?.let { service ->
        HomeAuthRequiredDialog(
            serviceName = service,
            onDismiss = { authRequiredService = null },
            onLogin = { authRequiredService = null; onAvatarClick() }
        )
    }
    // Only dismissal is offered; clearing the slot hides the dialog.
    disabledModule?.let { module ->
        HomeModuleDisabledDialog(
            module = module,
            onDismiss = { disabledModule = null }
        )
    }

    // Shared by the LazyColumn and the promo visibility check, so the check always measures the
    // list that is on screen.
    val listState = rememberLazyListState()
    // The carousel runs only while at least half of the promo item is on screen.
    val promoHalf by remember {
        // derivedStateOf reads layoutInfo on every scroll frame but only notifies readers when the
        // Boolean result flips, so the carousel recomposes only when the threshold is crossed.
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            // Depends on the promo item being given exactly the key "promo" below. If the banner
            // list is empty or the item is scrolled out, nothing matches and the result is false.
            val promo = layoutInfo.visibleItemsInfo.firstOrNull { it.key == "promo" }
            promo != null && isBannerHalfVisible(
                promo.offset,
                promo.size,
                layoutInfo.viewportStartOffset,
                layoutInfo.viewportEndOffset
            )
        }
    }

    // Vertical stack: the top bar and the optional progress bar take their natural height, and the
    // list gets whatever is left.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(HomeC.screenBackground)
    ) {
        // Guests get showLogin, so the avatar slot acts as the entry point to login.
        HomeTopBar(
            greetingText = state.greetingText,
            cityText = state.cityText,
            avatarUrl = state.avatarUrl,
            notificationCount = state.notificationCount,
            showLogin = state.isGuest,
            onAvatarClick = onAvatarClick,
            onNotificationClick = onNotificationClick
        )

        // Shown only while a refresh is in progress; it pushes the list down by its own height
        // while visible.
        if (state.isRefreshing) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = HomeC.accentBlue,
                trackColor = HomeC.accentBlue.copy(alpha = 0.2f)
            )
        }

        // weight(1f) gives the list all height remaining below the top bar and progress indicator.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // Navigation bar insets become content padding, so the last items can scroll clear of
            // the system bar instead of being covered by it.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = WindowInsets.navigationBars.asPaddingValues()
            ) {
                if (state.isGuest) {
                    item {
                        HomeGuestBanner(
                            onLogin = onAvatarClick,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(top = 12.dp, bottom = 4.dp)
                        )
                    }
                }

                // The error text is shown above the grid, and the grid is still rendered with
                // whatever modules the state holds.
                if (state.modulesError != null) {
                    item {
                        Text(
                            text = state.modulesError,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                // The grid is always added, even when homeModules is empty. Its click handler is
                // the guard function, re-remembered whenever state or onModuleClick changes, so it
                // never checks a stale guest flag.
                item {
                    HomeTileGrid(
                        modules = state.homeModules,
                        onModuleClick = remember(state, onModuleClick) { ::guardModule },
                        onCommunityHold = onCommunityHold,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp)
                    )
                }

                // A null profile counts as offline, so the card needs a profile that explicitly
                // reports online.
                if (state.courierProfile?.isOnline == true) {
                    item {
                        HomeCourierCard(
                            profile = state.courierProfile,
                            onlineElapsed = state.courierOnlineElapsed,
                            onClick = onCourierCardClick,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 16.dp)
                        )
                    }
                }

                // Copied into a local so the null check smart-casts for use inside the item
                // lambda.
                val storefrontBanner = state.storefrontBanner
                // Only the exact visibility string "active" shows the card; any other value, or a
                // null banner, hides it.
                if (storefrontBanner != null && storefrontBanner.visibility == "active") {
                    item {
                        HomeStorefrontCard(
                            banner = storefrontBanner,
                            choices = state.storefrontChoices,
                            selectedOrgId = state.selectedStorefrontOrgId,
                            isLoading = state.storefrontLoading,
                            showPicker = state.showStorefrontPicker,
                            onCardClick = onStorefrontCardClick,
                            onDeliveriesClick = onStorefrontDeliveriesClick,
                            onSwitchClick = onStorefrontSwitchClick,
                            onStorefrontSelected = onStorefrontSelected,
                            onPickerDismiss = onStorefrontPickerDismiss,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 16.dp)
                        )
                    }
                }

                // The card appears only when a recipient delivery exists.
                state.recipientDelivery?.let { delivery ->
                    item {
                        HomeDeliveryCard(
                            delivery = delivery,
                            onCardClick = onDeliveryCardClick,
                            onChatClick = onDeliveryChatClick,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 16.dp)
                        )
                    }
                }

                // This is the only keyed item, which lets the visibility check above find it by
                // key whatever other cards come before it.
                if (state.banners.isNotEmpty()) {
                    item(key = "promo") {
                        // active follows promoHalf, so the carousel runs only while the derived
                        // visibility check holds.
                        HomeBannerCarousel(
                            banners = state.banners,
                            settings = state.bannerSettings,
                            active = promoHalf,
                            onClick = onPromoClick,
                            onImpression = onPromoImpression,
                            modifier = Modifier
                                .padding(horizontal = 16.dp)
                                .padding(bottom = 16.dp)
                        )
                    }
                }

                // The news carousel is added even when newsItems is empty.
                item {
                    HomeNewsCarousel(
                        newsItems = state.newsItems,
                        onSeeAllNews = onSeeAllNews,
                        onNewsClick = onNewsClick,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 16.dp)
                    )
                }

                item {
                    // The footer shows the version text and takes updateState and onUpdateClick.
                    HomeVersionFooter(
                        versionText = state.versionText,
                        updateState = updateState,
                        onUpdateClick = onUpdateClick
                    )
                }

                // Trailing space under the footer, on top of the navigation bar content padding.
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                }
            }
        }
    }
}
