/*
 * Shows the screen where a courier confirms taking a rental and submits inspection photos, an
 * optional comment and a location. The photos and the comment live only as local remembered state,
 * while the in-flight flag comes from RentalViewModel. On first entry the screen asks for location
 * permission if it is missing. At click time it reads the last known coordinates and passes
 * everything to vm.submitTake, with onBack as the success callback. The button stays disabled
 * until there are four to eight photos and no submission is running.
 */
package com.selnenix.vl.courier.rental.components

import android.Manifest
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
fun RentalTakeScreen(vm: RentalViewModel, rentalId: Int, onBack: () -> Unit) {
    CourierCabinetTheme {
        // While submitting is true the button is disabled and its label changes, so a second tap
        // cannot start a parallel request.
        val submitting by vm.submitting.collectAsState()
        // Uses remember rather than rememberSaveable, so the comment and the captured photos are
        // lost if this composition is recreated.
        var comment by remember { mutableStateOf("") }
        val photos = remember { mutableStateListOf<CapturedPhoto>() }

        val context = LocalContext.current
        // The grant result is ignored here; location is only looked up when the button is clicked.
        val locationPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {}
        // Keyed on Unit, so this runs once each time the screen enters composition, and it asks
        // for fine and coarse location together only when the permission check fails.
        LaunchedEffect(Unit) {
            if (!RentalCaptureUtils.hasLocationPermission(context)) {
                locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
            }
        }

        Scaffold(
            topBar = { KupolTopBar(title = "Получение", onBack = onBack) },
            containerColor = CourierColors.screenBackground,
        ) { padding ->
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(CourierColors.screenBackground)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text("Подтверждение получения", color = CourierColors.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(14.dp), color = CourierColors.infoContainer) {
                    Text(
                        "После подтверждения будет выпущена платежная ссылка. Оплата проводится в рублях.",
                        color = CourierColors.textPrimary, fontSize = 13.sp, modifier = Modifier.padding(10.dp),
                    )
                }

                RentalCard {
                    PhotoCaptureSection(
                        title = "Фото осмотра перед арендой",
                        photos = photos,
                        onCapture = { photos.add(it) },
                        onRemove = { idx -> if (idx in photos.indices) photos.removeAt(idx) },
                    )
                }

                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Комментарий (необязательно)") },
                    shape = RoundedCornerShape(14.dp),
                    colors = themedFieldColors(),
                )

                // Because photos is a snapshot list, this is recomputed on every change: 3 photos
                // gives false, 4 to 8 give true, and 9 gives false again.
                val canSubmit = photos.size in 4..8
                Button(
                    onClick = {
                        val geo = RentalCaptureUtils.lastKnownLatLng(context)
                        vm.submitTake(
                            rentalId = rentalId,
                            lat = geo?.first,
                            lng = geo?.second,
                            note = comment.takeIf { it.isNotBlank() },
                            photos = photos.map { it.bytes },
                            onSuccess = onBack,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canSubmit && !submitting,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
                ) {
                    Text(if (submitting) "Подтверждаем…" else "Оплатить и получить", fontWeight = FontWeight.SemiBold)
                }
                // The hint depends only on the photo count, so it stays visible during a
                // submission when the count is out of range.
                if (!canSubmit) {
                    Text("Сделайте от 4 до 8 фото", color = CourierColors.errorText, fontSize = 12.sp)
                }
            }
        }
    }
}
