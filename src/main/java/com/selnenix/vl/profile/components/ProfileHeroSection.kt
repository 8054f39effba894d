/*
 * Renders the profile screen's header and contact cards from a UserProfile. ProfileHeroSection
 * shows the avatar, name and balance pill in one row. ProfileContactsContent builds a contacts
 * card and a delivery-address card. Both hand every user action back to the caller through their
 * lambda parameters. AvatarBlock is the only part with local state: a long-press timestamp that
 * starts a delayed partner-menu callback, which fires only for a positive user id with partner
 * admin allowed.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.selnenix.vl.addresspicker.shortDeliveryAddress
import com.selnenix.vl.auth.UserProfile
import kotlinx.coroutines.delay

@Composable
fun ProfileHeroSection(
    profile: UserProfile,
    displayName: String,
    balance: Int,
    onPickAvatar: () -> Unit,
    onOpenPartnerMenu: () -> Unit,
    onBalanceClick: () -> Unit
) {
    // The first padding acts as an outer margin, and the clip and tinted background apply inside
    // it; the second padding then insets the content from the rounded edge, so moving either
    // padding changes which area gets tinted.
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarBlock(
                avatarUrl = profile.avatarUrl,
                allowPartnerAdmin = profile.allowPartnerAdmin,
                userId = profile.id?.toInt() ?: 0,
                onPickAvatar = onPickAvatar,
                onOpenPartnerMenu = onOpenPartnerMenu
        )

        Spacer(modifier = Modifier.width(14.dp))

        // The weight takes all width left over after the avatar, the spacers and the pill, so a
        // long name wraps or ellipsizes instead of pushing the balance pill off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                    text = displayName,
                    color = ProfileColors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
            )
            Text(
                    text = "Личный кабинет",
                    color = ProfileColors.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1
            )
        }

        Spacer(modifier = Modifier.width(8.dp))

        ProfileBalancePill(
                balance = balance,
                onClick = onBalanceClick
        )
    }
}

@Composable
fun ProfileContactsContent(
    profile: UserProfile,
    onEditContacts: () -> Unit,
    onChangeDeliveryAddress: () -> Unit
) {
    // The address counts as confirmed only when both coordinates are present; a text address with
    // either coordinate missing shows the not-confirmed pill.
    val hasDeliveryPoint = profile.deliveryLat != null && profile.deliveryLng != null

    ProfileCard {
        ProfileCardHeader(
                icon = Icons.Outlined.Contacts,
                title = "Контактные данные",
                verticalPadding = 10.dp
        ) {
            ProfileTextAction(
                    text = "Изменить",
                    onClick = onEditContacts
            )
        }

        ProfileDivider()

        ContactInfoRow(
                icon = Icons.Default.Phone,
                label = "Телефон",
                value = profile.phone.takeIf { !it.isNullOrBlank() } ?: "Не указан"
        )

        if (!profile.email.isNullOrBlank()) {
            // 60 dp matches the row layout, 16 dp of horizontal padding plus the 32 dp badge plus
            // the 12 dp spacer, so the divider starts under the label text and not under the icon.
            ProfileDivider(startPadding = 60.dp)

            ContactInfoRow(
                    icon = Icons.Default.Email,
                    label = "Email",
                    value = profile.email
            )
        }
    }

    ProfileCard {
        ProfileCardHeader(
                icon = Icons.Default.LocationOn,
                title = "Адрес доставки",
                verticalPadding = 10.dp
        ) {
            // The header edit action is hidden while there is no address, because
            // DeliveryAddressRow then shows its own clickable prompt that calls the same callback.
            if (!profile.deliveryAddress.isNullOrBlank()) {
                ProfileTextAction(
                        text = "Изменить",
                        onClick = onChangeDeliveryAddress
                )
            }
        }

        ProfileDivider()

        DeliveryAddressRow(
                address = profile.deliveryAddress,
                confirmed = hasDeliveryPoint,
                onChangeAddress = onChangeDeliveryAddress
        )
    }
}

@Composable
private fun ContactInfoRow(
    icon: ImageVector,
    label: String,
    value: String
) {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
    ) {
        ProfileIconBadge(icon = icon, size = 32.dp, iconSize = 17.dp)

        Spacer(modifier = Modifier.width(12.dp))

        Column(
                modifier = Modifier.weight(1f)
        ) {
            Text(
                    text = label,
                    color = ProfileColors.textSecondary,
                    style = MaterialTheme.typography.labelSmall
            )
            Text(
                    text = value,
                    color = ProfileColors.textPrimary,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Shows either a single clickable prompt for a blank address, or the shortened address with a
 * confirmation pill and a change link.
 */
@Composable
private fun DeliveryAddressRow(
    address: String,
    confirmed: Boolean,
    onChangeAddress: () -> Unit
) {
    Row(
            modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top
    ) {
        ProfileIconBadge(icon = Icons.Default.LocationOn, size = 32.dp, iconSize = 17.dp)

        Spacer(modifier = Modifier.width(12.dp))

        Column(
                modifier = Modifier.weight(1f)
        ) {
            if (address.isBlank()) {
                Text(
                        text = "Указать адрес доставки",
                        color = ProfileColors.info,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.clickable(onClick = onChangeAddress)
                )
            } else {
                // The full address is passed through shortDeliveryAddress before display, and the
                // shortened text is capped at three lines.
                val shortAddress = shortDeliveryAddress(address)

                Text(
                        text = shortAddress,
                        color = ProfileColors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis
                )

                // The text, color and icon all switch on the same flag; only the confirmed state
                // gets the check icon, and the not-confirmed pill is shown as text and color
                // alone.
                ProfileStatusPill(
                        text = if (confirmed) {
                            "Адрес подтверждён"
                        } else {
                            "Адрес не подтверждён"
                        },
                        color = if (confirmed) {
                            ProfileColors.success
                        } else {
                            ProfileColors.warning
                        },
                        icon = if (confirmed) {
                            Icons.Default.CheckCircle
                        } else {
                            null
                        },
                        modifier = Modifier.padding(top = 8.dp)
                )

                // This link and the blank-address prompt both call onChangeAddress, so every
                // address state has a way into the address flow.
                Text(
                        text = "Изменить адрес доставки",
                        color = ProfileColors.info,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier
                                .padding(top = 10.dp)
                                .clickable(onClick = onChangeAddress)
                )
            }
        }
    }
}

@Composable
private fun AvatarBlock(
    avatarUrl: String?,
    allowPartnerAdmin: Boolean,
    userId: Int,
    onPickAvatar: () -> Unit,
    onOpenPartnerMenu: () -> Unit
) {
    // Holds the wall-clock time of the last qualifying long press. 0 means no press yet, and each
    // new press writes a new value that acts as the key for the effect below.
    var partnerMenuPressStart by remember { mutableStateOf(0L) }

    // A long press on the avatar opens the partner menu after a 5 second delay.
    LaunchedEffect(partnerMenuPressStart) {
        // Without this guard the first composition, where the key is still 0, would start the
        // countdown with no press at all.
        if (partnerMenuPressStart == 0L) return@LaunchedEffect

        // A long press that writes a new timestamp restarts the effect and cancels the pending
        // delay, so only the latest press counts. The wait runs from press detection whether or
        // not the finger stays down, and it is cancelled if the avatar leaves composition.
        delay(5_000L)

        // The conditions are checked again after the wait, using the values captured when this
        // effect run started, because the effect is keyed only on the timestamp.
        if (allowPartnerAdmin && userId > 0) {
            onOpenPartnerMenu()
        }
    }

    Box(
            contentAlignment = Alignment.BottomEnd
    ) {
        Box(
                modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .border(
                                width = 2.dp,
                                color = MaterialTheme.colorScheme.surface,
                                shape = CircleShape
                        )
                        .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                        .pointerInput(allowPartnerAdmin, userId) {
                            // A tap picks a new avatar. A long press does not also fire onTap, so
                            // holding the avatar never opens the picker.
                            detectTapGestures(
                                    onTap = {
                                        onPickAvatar()
                                    },
                                    onLongPress = {
                                        if (allowPartnerAdmin && userId > 0) {
                                            // Ineligible users never set the timestamp, so for
                                            // them the effect never gets past the zero guard.
                                            partnerMenuPressStart = System.currentTimeMillis()
                                        }
                                    }
                            )
                        }
        ) {
            // A null or blank URL shows a centered camera icon instead of loading an image.
            if (!avatarUrl.isNullOrBlank()) {
                // Crop scales the image to fill the whole 60 dp circle, trimming the overflow
                // rather than leaving empty bands.
                AsyncImage(
                        model = avatarUrl,
                        contentDescription = "Аватар",
                        modifier = Modifier
                                .size(60.dp)
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                        imageVector = Icons.Default.CameraAlt,
                        contentDescription = "Добавить фото",
                        modifier = Modifier
                                .size(22.dp)
                                .align(Alignment.Center),
                        tint = ProfileColors.textSecondary
                )
            }
        }

        // Because the outer Box aligns to BottomEnd, this 22 dp badge sits over the avatar's
        // lower-right edge. It is a second tap target for the same avatar picker, and the clip
        // placed before clickable keeps its ripple inside the circle.
        Box(
                modifier = Modifier
                        .size(22.dp)
                        .background(ProfileColors.info, CircleShape)
                        .border(
                                width = 2.dp,
                                color = MaterialTheme.colorScheme.surface,
                                shape = CircleShape
                        )
                        .clip(CircleShape)
                        .clickable(onClick = onPickAvatar),
                contentAlignment = Alignment.Center
        ) {
            Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = "Изменить фото",
                    modifier = Modifier.size(12.dp),
                    tint = Color.White
            )
        }
    }
}
