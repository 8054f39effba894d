/*
 * Shared helpers for the courier moderation screens: small Compose pieces (a status chip, a
 * labelled detail card and a remote document image) and plain functions that turn a verification
 * request into display text. Queue rows get a meta line and a summary line, each built as a list
 * that skips missing parts and is joined with " • ". The file helpers choose which uploaded files
 * apply to the courier type, decide whether a file can be shown as an image, resolve its URL and
 * give it a readable label. All visible text comes from Android string resources, so each text
 * builder needs a Context.
 */
package com.selnenix.vl.courier.verification.moderation.components

import android.content.Context
import android.widget.ImageView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.CourierUi
import com.selnenix.vl.CourierVerificationFileDto
import com.selnenix.vl.CourierVerificationModerationItemDto
import com.selnenix.vl.CourierVerificationRequestDto
import com.selnenix.vl.R
import com.selnenix.vl.SecureDocumentImageLoader
import com.selnenix.vl.courier.verification.components.VerificationColors

/**
 * The status is trimmed and lowercased before matching, so " Approved " still gets the success
 * colours; any value that matches none of the three cases, including an empty string, gets the
 * warning colours.
 */
@Composable
fun verificationStatusChipColors(status: String): StatusChipColors = when (status.trim().lowercase()) {
    "approved" -> StatusChipColors(
        bg = VerificationColors.successLight,
        fg = VerificationColors.success
    )
    "needs_fix" -> StatusChipColors(
        bg = VerificationColors.infoLight,
        fg = VerificationColors.info
    )
    "rejected" -> StatusChipColors(
        bg = VerificationColors.errorLight,
        fg = VerificationColors.error
    )
    else -> StatusChipColors(
        bg = VerificationColors.warningLight,
        fg = VerificationColors.warning
    )
}

@Composable
fun VerificationStatusChip(label: String, status: String) {
    val colors = verificationStatusChipColors(status)
    Surface(shape = RoundedCornerShape(8.dp), color = colors.bg) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = colors.fg,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun DetailRow(label: String, value: String, bold: Boolean = false) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = VerificationColors.cardBackground,
        border = BorderStroke(1.dp, VerificationColors.cardBorder)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(label, color = VerificationColors.textLabel, fontSize = 12.sp)
            Spacer(modifier = Modifier.height(6.dp))
            // The bold flag changes both the size (15 to 18 sp) and the weight, so it marks the
            // main value of a card.
            Text(
                value,
                color = VerificationColors.textPrimary,
                fontSize = if (bold) 18.sp else 15.sp,
                fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

@Composable
fun SecureDocumentImage(url: String?, modifier: Modifier = Modifier) {
    // The ImageView is created once by the factory; the update block runs after creation and again
    // on recomposition, so a new url is loaded into the same view.
    AndroidView(
        factory = { context ->
            ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        },
        modifier = modifier,
        update = { imageView ->
            SecureDocumentImageLoader.load(
                imageView,
                url,
                R.drawable.img_ad_pharmacy
            )
        }
    )
}

/**
 * A blank phone is dropped, and a date that cannot be formatted drops the submitted part. With
 * both present the result is "phone • submitted text"; with neither it is an empty string.
 */
fun buildQueueMeta(
    context: Context,
    item: CourierVerificationModerationItemDto
): String {
    return listOfNotNull(
        item.user?.phone?.trim()?.takeIf { it.isNotBlank() },
        item.request.submittedAt
            ?.let { formatModerationDate(it, item.request.serviceCityTimezone) }
            ?.let { context.getString(R.string.courier_moderation_submitted_at_format, it) }
    ).joinToString(" • ")
}

/**
 * Parts keep a fixed order: type, city, radius, weight, vehicle details, then thermal bag. The bag
 * entry is always added, so the result is never empty.
 */
fun buildQueueSummary(context: Context, request: CourierVerificationRequestDto): String {
    return buildList {
        CourierUi.typeLabel(context, request.courierType)
            .takeIf { it.isNotBlank() }
            ?.let(::add)
        request.city?.trim()?.takeIf { it.isNotBlank() }?.let(::add)
        request.serviceRadiusKm?.let { radius ->
            add(context.getString(R.string.courier_moderation_radius_format, radius))
        }
        request.maxWeightKg?.let { weight ->
            add(context.getString(R.string.courier_moderation_weight_format, weight))
        }
        // Only the exact values "bicycle" and "car" add vehicle details; this match does not trim
        // or lowercase, so any other value adds nothing here.
        when (request.courierType) {
            "bicycle" -> request.bicycleModel
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let(::add)
            "car" -> {
                val brand = request.carBrand?.trim()?.takeIf { it.isNotBlank() }
                val model = request.carModel?.trim()?.takeIf { it.isNotBlank() }
                val plate = request.carLicensePlate?.trim()?.takeIf { it.isNotBlank() }
                val experience = request.drivingExperienceYears?.let { years ->
                    context.getString(R.string.courier_moderation_experience_format, years)
                }
                // Missing values are skipped without gaps. For example, a car with only a plate
                // and 3 years of experience adds two entries.
                listOfNotNull(brand, model, plate, experience).forEach(::add)
            }
        }
        add(
            if (request.hasThermalBag) {
                context.getString(R.string.courier_moderation_bag_yes)
            } else {
                context.getString(R.string.courier_moderation_bag_no)
            }
        )
    }.joinToString(" • ")
}

/**
 * Vehicle photos are kept only when they match the courier type, so a car courier's bicycle_photo
 * is dropped. Every other file type is always kept. The file type is normalised first, while
 * courierType must match exactly.
 */
fun filterRelevantFiles(request: CourierVerificationRequestDto): List<CourierVerificationFileDto> {
    return request.files.filter { file ->
        when (file.fileType.trim().lowercase()) {
            "bicycle_photo" -> request.courierType == "bicycle"
            "car_photo" -> request.courierType == "car"
            else -> true
        }
    }
}

fun isImageFile(file: CourierVerificationFileDto): Boolean {
    val mimeType = file.mimeType?.trim()?.lowercase().orEmpty()
    // A declared image MIME type decides the result on its own; otherwise the extension of the
    // resolved URL is checked.
    if (mimeType.startsWith("image/")) {
        return true
    }
    val lowerUrl = documentUrl(file)?.lowercase().orEmpty()
    return lowerUrl.endsWith(".jpg") ||
        lowerUrl.endsWith(".jpeg") ||
        lowerUrl.endsWith(".png") ||
        lowerUrl.endsWith(".webp")
}

fun documentUrl(file: CourierVerificationFileDto): String? {
    // The first non-null source wins, in this order: moderation view, view, raw file URL.
    return SecureDocumentImageLoader.toAbsoluteUrl(
        file.moderationViewUrl ?: file.viewUrl ?: file.fileUrl
    )
}

/**
 * An unknown non-blank type is shown as its raw, untrimmed value; a blank type falls back to the
 * generic files title.
 */
fun courierFileLabel(context: Context, fileType: String): String = when (fileType.trim().lowercase()) {
    "passport" -> context.getString(R.string.courier_verification_doc_passport_title)
    "zato_pass" -> context.getString(R.string.courier_verification_doc_pass_title)
    "selfie_with_passport" -> context.getString(R.string.courier_verification_doc_selfie_title)
    "bicycle_photo" -> context.getString(R.string.courier_verification_doc_bicycle_photo_title)
    "car_photo" -> context.getString(R.string.courier_verification_doc_car_photo_title)
    else -> fileType.ifBlank { context.getString(R.string.courier_verification_files_title) }
}

private fun formatModerationDate(raw: String, serviceTimezoneRaw: String?): String? {
    val formatted = CourierFormatters.dateTime(raw, serviceTimezoneRaw)
    // The formatter returns "-" when it gives no date, and that is turned into null so the caller
    // omits the part.
    if (formatted == "-") return null
    // Only the text before the first space is kept; if that part is blank, null is returned.
    return formatted.substringBefore(" ").takeIf { it.isNotBlank() }
}
