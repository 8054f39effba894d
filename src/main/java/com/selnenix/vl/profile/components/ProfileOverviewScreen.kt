/*
 * Renders the signed-in profile overview as a scaffold of four keyed items: a hero header, a card
 * of navigation rows, the appearance block and the logout row. Moderation capability flags are
 * reduced to one boolean, which together with the profile's organization permission decides which
 * sections are listed. sectionDescriptor turns each section into a title, subtitle and icon read
 * from the current screen state, and tapping a row hands that section back through onOpenSection.
 */
package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.outlined.Contacts
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.addresspicker.shortDeliveryAddress
import com.selnenix.vl.profile.ProfileScreenContent
import com.selnenix.vl.profile.ProfileSection
import com.selnenix.vl.profile.hasModerationAccess
import com.selnenix.vl.profile.userDocumentsVisible
import com.selnenix.vl.profile.verificationSummary
import com.selnenix.vl.profile.visibleProfileSections

@Composable
fun ProfileOverviewScreen(
    screen: ProfileScreenContent.Authorized,
    loggingOut: Boolean,
    onBack: () -> Unit,
    onPickAvatar: () -> Unit,
    onOpenPartnerMenu: (Int) -> Unit,
    onBalanceClick: () -> Unit,
    onOpenSection: (ProfileSection) -> Unit,
    onLogout: () -> Unit,
) {
    val profile = screen.profile
    // sectionDescriptor is a plain function and cannot read composition locals, so the context is
    // captured here and passed in through the courierProfileLabel lambda.
    val context = LocalContext.current
    // All six capability flags from the screen are folded into one value that, with
    // allowOrganizations, controls which sections visibleProfileSections returns.
    val moderationAvailable = hasModerationAccess(
        canModerateDirectory = screen.canModerateDirectory,
        canModerateCarpool = screen.canModerateCarpool,
        canModerateCourier = screen.canModerateCourier,
        canModerateCommunity = screen.canModerateCommunity,
        canCourierDispatch = screen.canCourierDispatch,
        canModerateTopups = screen.canModerateTopups,
    )
    val sections = visibleProfileSections(
        allowOrganizations = profile.allowOrganizations,
        hasModeration = moderationAvailable,
    )
    ProfileScreenScaffold(
        title = "Профиль",
        onBack = onBack,
        modifier = Modifier.fillMaxSize(),
    ) {
        // Fixed string keys give each of the four items a stable identity when the content around
        // them changes.
        item(key = "header") {
            // The partner menu receives the profile id as an Int, and a null id is sent as 0.
            ProfileHeroSection(
                profile = profile,
                displayName = screen.displayName,
                balance = profile.tokens,
                onPickAvatar = onPickAvatar,
                onOpenPartnerMenu = { onOpenPartnerMenu(profile.id?.toInt() ?: 0) },
                onBalanceClick = onBalanceClick,
            )
        }
        item(key = "sections") {
            ProfileCard {
                // A divider is drawn before every row except the first, so three sections get two
                // dividers.
                sections.forEachIndexed { index, section ->
                    if (index > 0) ProfileDivider(startPadding = 60.dp)
                    val descriptor = sectionDescriptor(
                        section = section,
                        screen = screen,
                        courierProfileLabel = { status ->
                            CourierStatusUi.profileLabel(context, status)
                        },
                    )
                    ProfileNavRow(
                        icon = descriptor.icon,
                        title = descriptor.title,
                        subtitle = descriptor.subtitle,
                        onClick = { onOpenSection(section) },
                    )
                }
            }
        }
        item(key = "appearance") { AppearanceSection() }
        item(key = "logout") { ProfileLogoutRow(isLoading = loggingOut, onLogout = onLogout) }
    }
}

/**
 * The when is used as an expression and so must be exhaustive; a new ProfileSection value needs
 * its own branch here.
 */
private fun sectionDescriptor(
    section: ProfileSection,
    screen: ProfileScreenContent.Authorized,
    courierProfileLabel: (String?) -> String,
): SectionDescriptor {
    val profile = screen.profile
    return when (section) {
        ProfileSection.Contacts -> SectionDescriptor(
            title = "Контакты и доставка",
            subtitle = contactsSubtitle(screen),
            icon = Icons.Outlined.Contacts,
        )

        ProfileSection.Organizations -> SectionDescriptor(
            title = "Организации",
            subtitle = when {
                // Loading is checked before emptiness, so an empty list still reads as loading
                // while a fetch runs; two organizations holding 10 and 5 tokens give "2 орг. · 15
                // жетонов".
                screen.organizationsLoading -> "Загрузка…"
                screen.organizations.isEmpty() -> "Нет организаций"
                else -> "${screen.organizations.size} орг. · " +
                    "${screen.organizations.sumOf { it.tokens }} жетонов"
            },
            icon = Icons.Filled.Business,
        )

        // A null driverVerified counts as not verified, and the courier counts as registered
        // whenever a courier profile object is present.
        ProfileSection.Verification -> SectionDescriptor(
            title = "Верификация",
            subtitle = verificationSummary(
                driverVerified = profile.driverVerified == true,
                courierRegistered = screen.courierProfile != null,
                courierProfileStatus = screen.courierProfile?.status,
                courierVerificationStatus = screen.courierVerification?.status,
                courierProfileLabel = courierProfileLabel,
            ),
            icon = Icons.Outlined.VerifiedUser,
        )

        ProfileSection.Security -> SectionDescriptor(
            title = "Безопасность",
            subtitle = buildList {
                add("пароль")
                // The documents entry is added only when userDocumentsVisible allows it; otherwise
                // the subtitle is "пароль · аккаунт MAX".
                if (userDocumentsVisible(profile)) add("документы")
                add("аккаунт MAX")
            }.joinToString(" · "),
            icon = Icons.Outlined.Security,
        )

        ProfileSection.Legal -> SectionDescriptor(
            title = "Правовая информация",
            subtitle = when {
                // The loading flag takes priority over the list contents; with three loaded
                // documents the subtitle is "3 документа".
                screen.legalDocumentsLoading -> "Загрузка документов…"
                screen.legalDocuments.isEmpty() -> "Документы оператора сервисной зоны"
                else -> "${screen.legalDocuments.size} документа"
            },
            icon = Icons.AutoMirrored.Filled.Article,
        )

        ProfileSection.Moderation -> SectionDescriptor(
            title = "Модерация",
            subtitle = "Инструменты модерации сервисов",
            icon = Icons.Filled.AdminPanelSettings,
        )
    }
}

private fun contactsSubtitle(screen: ProfileScreenContent.Authorized): String {
    val profile = screen.profile
    // A blank phone or a blank address is replaced by its own placeholder text, so an empty
    // profile yields "телефон не указан · адрес не указан"; a non-blank address is shortened by
    // shortDeliveryAddress.
    val phone = profile.phone.ifBlank { "телефон не указан" }
    val address = profile.deliveryAddress
    return if (address.isBlank()) {
        "$phone · адрес не указан"
    } else {
        "$phone · ${shortDeliveryAddress(address)}"
    }
}
