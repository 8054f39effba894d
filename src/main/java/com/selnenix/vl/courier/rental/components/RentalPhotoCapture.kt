/*
 * Renders a rental photo-capture section: a header showing the photo count against a 4–8 range, a
 * horizontal strip of thumbnails with remove buttons, and a button that opens the camera. A tap
 * first requests camera permission. When it is granted, a capture target URI is created, kept in
 * state and passed to the camera app. When the camera returns, the file's bytes are read and
 * handed to the caller. The caller owns the photo list and changes it through onCapture and
 * onRemove; this composable only keeps the pending URI.
 */
package com.selnenix.vl.courier.rental.components

import android.Manifest
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.rental.CapturedPhoto
import com.selnenix.vl.courier.rental.RentalCaptureUtils

@Composable
fun PhotoCaptureSection(
    title: String,
    photos: List<CapturedPhoto>,
    onCapture: (CapturedPhoto) -> Unit,
    onRemove: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // rememberSaveable keeps the pending target URI across configuration changes while the camera
    // app is in front, so the result callback can still find where the picture was written.
    val capturedUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = capturedUri.value
        if (success && uri != null) {
            // A photo is reported only when the camera reports success, the pending URI is still
            // set, and readBytes returns non-empty data; a null or empty read drops the shot with
            // no message.
            RentalCaptureUtils.readBytes(context, uri)?.let { bytes ->
                if (bytes.isNotEmpty()) {
                    onCapture(CapturedPhoto(uri, bytes))
                }
            }
        }
        // Cleared on every outcome, including cancel, so a stale URI is never used for the next
        // shot.
        capturedUri.value = null
    }
    val requestCameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            // Only the URI from the pair is used; the second component is ignored. A denied
            // permission leads to nothing happening.
            val (uri, _) = RentalCaptureUtils.createCaptureTarget(context)
            capturedUri.value = uri
            takePicture.launch(uri)
        }
    }
    // Permission is requested on every tap; when it is already granted, the contract reports true
    // without showing a dialog, so the camera opens directly.
    val capture = {
        requestCameraPermission.launch(Manifest.permission.CAMERA)
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, color = CourierColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // The count turns to the success colour only inside 4..8 inclusive: for example, 3
            // shows the hint colour, while 4 and 8 show success.
            val isValid = photos.size in 4..8
            Text(
                "${photos.size} из 4–8",
                color = if (isValid) CourierColors.success else CourierColors.textHint,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (photos.isNotEmpty()) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // onRemove receives the list position, so the caller must remove by index from the
                // same list order it passed in.
                itemsIndexed(photos) { index, photo ->
                    Box(modifier = Modifier.size(96.dp)) {
                        AsyncImage(
                            model = photo.uri,
                            contentDescription = null,
                            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(10.dp)),
                        )
                        // A small circular overlay in the top-right corner of each 96dp thumbnail
                        // acts as the remove button.
                        Surface(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(2.dp)
                                .size(24.dp)
                                .clickable { onRemove(index) },
                            shape = CircleShape,
                            color = Color(0xCC000000),
                        ) { Icon(Icons.Default.Close, null, tint = Color.White, modifier = Modifier.size(12.dp)) }
                    }
                }
            }
        }
        // Disabled at 8 photos, so the upper bound is enforced here. The lower bound of 4 is only
        // signalled by the header colour.
        Button(
            onClick = capture,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            enabled = photos.size < 8,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
        ) {
            Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(
                text = "Добавить фото",
                modifier = Modifier.padding(start = 6.dp),
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
