/*
 * Builds the verification card of a profile screen, with one row for the driver and one for the
 * courier. Each row shows a title, a coloured status pill and optional action buttons.
 * ProfileVerificationContent derives the driver state from profile.driverVerified, and shows
 * either a loading row or CourierStatusRow for the courier. CourierStatusRow normalises the
 * courier status strings into a descriptor, button labels and click targets. Both paths end in
 * ServiceStatusRow, which lays the row out; StatusBadge is a separate icon-and-label badge that
 * none of the other functions here call.
 */
package com.selnenix.vl.profile.components

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.CourierProfileDto
import com.selnenix.vl.CourierStatusUi
import com.selnenix.vl.CourierVerificationRequestDto
import com.selnenix.vl.auth.UserProfile

@Composable
fun ProfileVerificationContent(
    profile: UserProfile,
    courierProfile: CourierProfileDto?,
    courierRequest: CourierVerificationRequestDto?,
    courierStatusLoading: Boolean,
    onVerifyDriver: () -> Unit,
    onOpenCourier: () -> Unit,
    onOpenCourierCabinet: () -> Unit
) {
    val context = LocalContext.current
    // Comparing with true makes a null driverVerified count as not verified, so that user sees the
    // error pill and the verify button.
    val driverVerified = profile.driverVerified == true
    ProfileCard {
        // When verified, primaryLabel is null, so ServiceStatusRow draws no button and
        // onVerifyDriver cannot be reached from this row.
        ServiceStatusRow(
            icon = Icons.Default.DirectionsCar,
            title = "Водитель",
            descriptor = if (driverVerified) {
                StatusDescriptor("Верифицирован", ProfileColors.success, Icons.Default.CheckCircle)
            } else {
                StatusDescriptor("Не верифицирован", ProfileColors.error, Icons.Default.Cancel)
            },
            primaryLabel = if (driverVerified) null else "Верифицироваться",
            onPrimaryClick = onVerifyDriver
        )

        ProfileDivider(64.dp)

        // While courier status is loading, courierProfile and courierRequest are ignored; the row
        // gets a null descriptor and loading = true, so it shows a skeleton and a spinner instead
        // of a pill and buttons.
        if (courierStatusLoading) {
            ServiceStatusRow(
                icon = Icons.Default.TwoWheeler,
                title = "Курьер",
                descriptor = null,
                loading = true
            )
        } else {
            CourierStatusRow(
                context = context,
                courierProfile = courierProfile,
                courierRequest = courierRequest,
                onPrimaryClick = onOpenCourier,
                onOpenCabinet = onOpenCourierCabinet
            )
        }
    }
}

/**
 * loading takes priority over everything else: when it is true, no pill and no buttons are drawn
 * even if a descriptor or labels are passed. The trailing button row is left out entirely when
 * both labels are null.
 */
@Composable
private fun ServiceStatusRow(
    icon: ImageVector,
    title: String,
    descriptor: StatusDescriptor?,
    primaryLabel: String? = null,
    onPrimaryClick: () -> Unit = {},
    secondaryLabel: String? = null,
    onSecondaryClick: () -> Unit = {},
    loading: Boolean = false
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        ProfileIconBadge(icon = icon)
        // weight(1f) gives the title column only the width left after the icon and buttons, so a
        // long title is cut to one line with an ellipsis rather than pushing the buttons off.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = ProfileColors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // If loading is false and descriptor is null, only the title is shown under the icon.
            if (loading) {
                ProfileSkeletonLine(fraction = 0.45f, height = 22.dp, width = 50.dp)
            } else if (descriptor != null) {
                ProfileStatusPill(descriptor.text, descriptor.color, descriptor.icon)
            }
        }
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = ProfileColors.info)
        } else if (primaryLabel != null || secondaryLabel != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                if (primaryLabel != null) ProfilePrimaryButton(primaryLabel, onPrimaryClick)
                if (secondaryLabel != null) ProfileTextAction(secondaryLabel, onSecondaryClick)
            }
        }
    }
}

@Composable
private fun CourierStatusRow(
    context: Context,
    courierProfile: CourierProfileDto?,
    courierRequest: CourierVerificationRequestDto?,
    onPrimaryClick: () -> Unit,
    onOpenCabinet: () -> Unit
) {
    // Null objects or null statuses become empty strings, and values are trimmed and lowercased,
    // so " Approved " still matches "approved".
    val requestStatus = courierRequest?.status?.trim()?.lowercase().orEmpty()
    val profileStatus = courierProfile?.status?.trim()?.lowercase().orEmpty()
    val approved = profileStatus == "approved"

    // Branch order matters: a request in needs_fix overrides every profile status, even approved.
    // Next comes a missing profile, then the known profile statuses. The suspended/blocked branch
    // builds the same descriptor as else, so any other value, including empty, gets
    // CourierStatusUi.profileLabel text with the error colour.
    val descriptor = when {
        requestStatus == "needs_fix" -> StatusDescriptor("Требует исправлений", ProfileColors.warning, Icons.Default.Warning)
        courierProfile == null -> StatusDescriptor("Не зарегистрирован", ProfileColors.error, Icons.Default.Cancel)
        profileStatus == "approved" -> StatusDescriptor("Одобрен", ProfileColors.success, Icons.Default.CheckCircle)
        profileStatus == "pending_review" -> StatusDescriptor("На проверке", ProfileColors.info, Icons.Default.HourglassEmpty)
        profileStatus == "suspended" || profileStatus == "blocked" -> StatusDescriptor(
            CourierStatusUi.profileLabel(context, profileStatus),
            ProfileColors.error,
            Icons.Default.Cancel
        )
        else -> StatusDescriptor(CourierStatusUi.profileLabel(context, profileStatus), ProfileColors.error, Icons.Default.Cancel)
    }

    // approved is checked before needs_fix here, the reverse of the descriptor order. So an
    // approved profile with a needs_fix request shows the warning pill together with the "Кабинет"
    // button. An empty or "draft" status gives the registration label.
    val primaryText = when {
        approved -> "Кабинет"
        requestStatus == "needs_fix" -> "Продолжить"
        courierProfile == null || profileStatus.isBlank() || profileStatus == "draft" -> "Зарегистрир."
        else -> "Открыть"
    }

    // For an approved courier, the primary button opens the cabinet and the secondary "Открыть"
    // button calls onPrimaryClick. Otherwise there is only the primary button, wired to
    // onPrimaryClick.
    ServiceStatusRow(
        icon = Icons.Default.TwoWheeler,
        title = "Курьер",
        descriptor = descriptor,
        primaryLabel = primaryText,
        onPrimaryClick = if (approved) onOpenCabinet else onPrimaryClick,
        secondaryLabel = if (approved) "Открыть" else null,
        onSecondaryClick = onPrimaryClick
    )
}

/**
 * isPositive only chooses between the check and cancel icons; the tint and text colour come from
 * color, so they can disagree with isPositive.
 */
@Composable
fun StatusBadge(isPositive: Boolean, label: String, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            imageVector = if (isPositive) Icons.Default.CheckCircle else Icons.Default.Cancel,
            contentDescription = null,
            tint = color,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = label,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
