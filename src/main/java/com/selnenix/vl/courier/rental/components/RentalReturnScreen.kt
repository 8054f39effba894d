/*
 * Lets a courier return a rental unit by taking photos, adding an optional comment and confirming.
 * Photos and the note live in remembered composition state, while the in-flight flag comes from
 * the view model's submitting flow, so the button disables itself and changes its label during a
 * submit. On first composition it asks for location permission if it is missing. Coordinates are
 * read only when confirm is tapped, then passed with the photo bytes to submitReturn.
 */
package com.selnenix.vl.courier.rental.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.rental.CapturedPhoto
import com.selnenix.vl.courier.rental.RentalCaptureUtils
import com.selnenix.vl.courier.rental.RentalViewModel
import com.selnenix.vl.ui.KupolTopBar

@Composable
fun RentalReturnScreen(
    vm: RentalViewModel,
    rentalId: Int,
    onBack: () -> Unit,
) = CourierCabinetTheme {
    // The same context serves the permission check at start and the location read inside the
    // button's click handler.
    val context = LocalContext.current
    // While this stays true the confirm button is disabled, so a second tap cannot start another
    // submit of the same return.
    val submitting by vm.submitting.collectAsState()

    var note by remember { mutableStateOf("") }
    // Each add or remove on this snapshot list recomposes the screen and recomputes canSubmit.
    // remember keeps it across recompositions but not after the screen leaves composition.
    val photos = remember { mutableStateListOf<CapturedPhoto>() }

    // The result callback is empty, so neither a grant nor a denial changes anything on screen.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}
    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition; fine and coarse location are requested together.
    LaunchedEffect(Unit) {
        if (!RentalCaptureUtils.hasLocationPermission(context)) {
            permissionLauncher.launch(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    Scaffold(
        topBar = { KupolTopBar(title = "Возврат", onBack = onBack) },
        containerColor = CourierColors.screenBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(CourierColors.screenBackground)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Сдача единицы проката", color = CourierColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            Surface(shape = RoundedCornerShape(14.dp), color = CourierColors.infoContainer) { }

            RentalCard {
                // Only the bytes of each captured photo reach submitReturn, in the order they were
                // added to this list.
                PhotoCaptureSection(
                    title = "Фото при возврате",
                    photos = photos,
                    onCapture = { photos.add(it) },
                    onRemove = { if (it in photos.indices) photos.removeAt(it) },
                )
            }

            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Комментарий") },
                shape = RoundedCornerShape(14.dp),
                colors = themedFieldColors(),
            )

            // A return needs between 4 and 8 photos
            val canSubmit = photos.size in 4..8

            // Location is taken at tap time and may be null, in which case lat and lng are sent as
            // null. A blank note is sent as null. onBack runs as onSuccess, closing the screen after
            // the submit.
            Button(
                onClick = {
                    val location = RentalCaptureUtils.lastKnownLatLng(context)
                    vm.submitReturn(
                        rentalId = rentalId,
                        lat = location?.first,
                        lng = location?.second,
                        note = note.takeIf { it.isNotBlank() },
                        photos = photos.map { it.bytes },
                        onSuccess = onBack,
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = canSubmit && !submitting,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
            ) {
                // The label follows submitting, giving feedback while the disabled button waits
                // for the view model.
                Text(if (submitting) "Завершаем…" else "Подтвердить возврат", fontWeight = FontWeight.SemiBold)
            }

            // Shown whenever the count is outside 4..8. With 3 photos or with 9 the hint appears
            // and the button stays disabled, and from 4 through 8 it disappears.
            if (!canSubmit) {
                Text("Сделайте от 4 до 8 фото", color = CourierColors.errorText, fontSize = 12.sp)
            }
        }
    }
}
