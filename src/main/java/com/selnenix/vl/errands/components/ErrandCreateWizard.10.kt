/*
 * Decodes a reference photo draft's bytes into a bitmap whose longer side is at most 512 pixels
 * and shows it cropped to fill the caller's modifier. Thumb caches the decode per byte array, so
 * recompositions do not decode again, and it draws nothing when decoding fails.
 */
package com.selnenix.vl.errands.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.scale
import com.selnenix.vl.courier.components.CourierSectionCard
import com.selnenix.vl.errands.ErrandCategory
import com.selnenix.vl.errands.ErrandDraft
import com.selnenix.vl.errands.ErrandRefPhotoDraft
import com.selnenix.vl.errands.ErrandSettlement
import com.selnenix.vl.errands.ErrandTariffDto
import com.selnenix.vl.errands.ErrandsUiState
import com.selnenix.vl.errands.ErrandsViewModel

@Composable
private fun Thumb(d: ErrandRefPhotoDraft, modifier: Modifier) {
    // The remember key is the array instance, and arrays compare by reference, so a new array with
    // identical contents still triggers a fresh decode.
    val bmp = remember(d.bytes) { decodeScaled(d.bytes, 512) }
    // Bytes that cannot be decoded leave an empty slot with no placeholder.
    if (bmp != null) {
        Image(bmp, null, modifier = modifier, contentScale = ContentScale.Crop)
    }
}

private fun decodeScaled(bytes: ByteArray, maxSide: Int): androidx.compose.ui.graphics.ImageBitmap? {
    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
    val w = bmp.width
    val h = bmp.height
    // Images already within the bound are returned at full size and never upscaled.
    if (w <= maxSide && h <= maxSide) return bmp.asImageBitmap()
    // The longer side maps to maxSide and the aspect ratio is kept, e.g. 2048x1024 gives scale
    // 0.25 and 512x256; toInt truncates, so 1000x333 gives 512x170.
    val scale = maxSide.toFloat() / maxOf(w, h).toFloat()
    val scaled = bmp.scale((w * scale).toInt(), (h * scale).toInt())
    return scaled.asImageBitmap()
}
