/*
 * Rental hub screen fed by RentalViewModel's hub flow, with a side effect that collects one-off
 * events. The Content state is split here by status string into active, booked and history
 * rentals, plus free units filtered by the chosen category, and each group becomes a section of
 * one LazyColumn. Cancelling a booking takes two steps: previewCancel delivers the penalty, it is
 * stored in cancelPreview, which opens a dialog, and only the dialog's confirm calls
 * cancelBooking. The selected category and the pending preview live only in remembered screen
 * state.
 */
package com.selnenix.vl.courier.rental.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnenix.vl.BikeRentalBikeDto
import com.selnenix.vl.BikeRentalCancelPreviewDto
import com.selnenix.vl.BikeRentalRentalDto
import com.selnenix.vl.CourierFormatters
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierColors
import com.selnenix.vl.courier.rental.RentalHubState
import com.selnenix.vl.courier.rental.RentalViewModel
import com.selnenix.vl.ui.KupolTopBar
import java.time.ZoneId

/**
 * Rental hub: the courier's current rental, bookings, the free units (filtered by category) and
 * the rental history. Taking, starting and returning open their own routes.
 */
@Composable
fun RentalScreen(
    viewModel: RentalViewModel,
    onBack: () -> Unit,
    onOpenStart: (Int) -> Unit,
    onOpenTake: (Int) -> Unit,
    onOpenReturn: (Int) -> Unit,
) = CourierCabinetTheme {
    // The context is read here because the event collector in the effect below needs it.
    val context = LocalContext.current
    // Every emission of hub recomposes the screen and recomputes the filtered lists below.
    val hub by viewModel.hub.collectAsState()
    // The booking the courier asked to cancel, with the penalty the server previewed for it.
    var cancelPreview by remember { mutableStateOf<Pair<Int, BikeRentalCancelPreviewDto>?>(null) }
    // null means no category is selected, so every free unit is listed. The choice survives
    // recomposition but is not kept in the view model.
    var categoryId by remember { mutableStateOf<Int?>(null) }
    // Keyed on viewModel, so event collection starts once per view model instance and stops when
    // the screen leaves composition.
    LaunchedEffect(viewModel) { collectRentalEvents(viewModel, context) }

    Scaffold(
        topBar = { KupolTopBar(title = "Аренда", subtitle = "Велосипеды и самокаты для работы", onBack = onBack) },
        containerColor = CourierColors.screenBackground,
    ) { padding ->
        when (val state = hub) {
            // While loading, only a centred spinner is shown, inside the scaffold padding.
            RentalHubState.Loading -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = CourierColors.info)
            }
            is RentalHubState.Error -> Column(
                Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(state.message, color = CourierColors.errorText)
                Spacer(Modifier.padding(6.dp))
                // Retry calls load again on the same view model.
                Button(onClick = viewModel::load) { RetryLabel() }
            }
            is RentalHubState.Content -> {
                // Statuses are compared as exact strings. Anything other than ACTIVE or BOOKED,
                // such as CANCELED, goes to history, so each rental lands in exactly one of the
                // three lists.
                val active = state.rentals.filter { it.status == "ACTIVE" }
                val booked = state.rentals.filter { it.status == "BOOKED" }
                val history = state.rentals.filter { it.status != "ACTIVE" && it.status != "BOOKED" }
                // Example: with categoryId 3, only FREE units whose categoryId is 3 are kept; with
                // null, every FREE unit is kept. Units of any other status are never listed here.
                val free = state.bikes.filter { it.status == "FREE" && (categoryId == null || it.categoryId == categoryId) }
                LazyColumn(
                    Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The active, booked and history sections, each with its title, appear only
                    // when their list is non-empty.
                    if (active.isNotEmpty()) {
                        item { CurrentRentalTitle() }
                        // For each index, ActiveRentalItemContent is called with the list and the
                        // return callback, and the result is invoked with this item scope and that
                        // index.
                        items(active.size) { ActiveRentalItemContent(active, onOpenReturn)(this, it) }
                    }
                    if (booked.isNotEmpty()) {
                        item { MyBookingsTitle() }
                        // The cancel callback does not open the dialog itself. It asks the view
                        // model for a preview, and only when the preview arrives does
                        // cancelPreview get the pair (rentalId, preview).
                        items(booked.size) {
                            BookedRentalItemContent(booked, onOpenTake) { rentalId ->
                                viewModel.previewCancel(rentalId) { preview -> cancelPreview = rentalId to preview }
                            }(this, it)
                        }
                    }
                    // The chip row appears only when categories exist. The first chip resets the
                    // filter to null, and a chip is selected when its id equals categoryId.
                    if (state.categories.isNotEmpty()) {
                        item {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                item { FilterChip(selected = categoryId == null, onClick = { categoryId = null }, label = { AllLabel() }) }
                                items(state.categories) { category ->
                                    FilterChip(
                                        selected = categoryId == category.id,
                                        onClick = { categoryId = category.id },
                                        label = { Text("${category.name} · ${category.availableCount}") },
                                    )
                                }
                            }
                        }
                    }
                    // Unlike the other sections, the free-units title is always shown; with
                    // nothing to list it is followed by a hint.
                    item { SectionTitle("Свободные единицы") }
                    if (free.isEmpty()) {
                        item { NoAvailableUnitsHint() }
                    } else {
                        // The free list, the active rentals and onOpenStart are all handed to the
                        // item content for each free unit.
                        items(free.size) { AvailableBikeItemContent(free, active, onOpenStart)(this, it) }
                    }
                    if (history.isNotEmpty()) {
                        item { RentalHistoryTitle() }
                        // History items get no callback, so these cards have no actions.
                        items(history.size) { HistoryRentalItemContent(history)(this, it) }
                    }
                }
            }
        }
    }

    // The dialog is shown whenever cancelPreview is set. Dismissing, Back and confirm all set it
    // to null. Confirm clears it before calling cancelBooking, so the dialog closes at once and a
    // second tap cannot send a second cancel.
    cancelPreview?.let { (rentalId, preview) ->
        AlertDialog(
            onDismissRequest = { cancelPreview = null },
            title = { CancelBookingQuestion() },
            text = {
                if (preview.penaltyTokens > 0) {
                    // The penalty amount is shown only when it is above zero; zero or less shows
                    // the no-penalty text instead.
                    CrystalAmount(preview.penaltyTokens, label = "Штраф за отмену:", color = CourierColors.errorText)
                } else {
                    Text("Отмена без штрафа")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    cancelPreview = null
                    viewModel.cancelBooking(rentalId)
                }) { CancelTextButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { cancelPreview = null }) { BackLabel() } },
        )
    }
}

/**
 * Shared with other files in this package, as internal, for section headings.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(text, color = CourierColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
}

/**
 * A muted, vertically padded line used for empty-state hints.
 */
@Composable
internal fun EmptyHint(text: String) {
    Text(text, color = CourierColors.textHint, fontSize = 14.sp, modifier = Modifier.padding(vertical = 8.dp))
}

/**
 * A null or blank name falls back to a generic unit label. The second line is always the status
 * text given by the caller.
 */
@Composable
private fun RentalTitle(name: String?, status: String) {
    Text(name?.takeIf { it.isNotBlank() } ?: "Единица проката", color = CourierColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text(status, color = CourierColors.textSecondary, fontSize = 13.sp)
}

/**
 * The planned end time is formatted in the device's current time zone.
 */
@Composable
internal fun ActiveRentalCard(rental: BikeRentalRentalDto, onReturnClick: () -> Unit) = RentalCard {
    RentalTitle(rental.bikeName, "В аренде до ${CourierFormatters.dateTime(rental.plannedEndAt, ZoneId.systemDefault().id)}")
    CrystalAmount(rental.priceTokens, label = "Стоимость:", color = CourierColors.textPrimary)
    Button(
        onClick = onReturnClick,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
    ) { FinishAndReturnLabel() }
}

@Composable
internal fun BookedRentalCard(rental: BikeRentalRentalDto, onTakeClick: () -> Unit, onCancelClick: () -> Unit) = RentalCard {
    // Shows the planned start in the device's zone. Take and cancel share the row in equal halves.
    RentalTitle(rental.bikeName, "Бронь с ${CourierFormatters.dateTime(rental.plannedStartAt, ZoneId.systemDefault().id)}")
    CrystalAmount(rental.priceTokens, label = "Стоимость:", color = CourierColors.textPrimary)
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = onTakeClick, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info)) { TakeLabel() }
        OutlinedButton(onClick = onCancelClick, modifier = Modifier.weight(1f)) { CancelLabel() }
    }
}

/**
 * The subtitle joins category, model and point name with " · " and leaves out nulls. Example: A,
 * null, C gives "A · C". When canTake is false the button is shown but disabled.
 */
@Composable
internal fun AvailableBikeCard(bike: BikeRentalBikeDto, canTake: Boolean, onTakeClick: () -> Unit) = RentalCard {
    RentalTitle(bike.name, listOfNotNull(bike.categoryName, bike.model, bike.point?.name).joinToString(" · "))
    // The "от" price line appears only when minPriceTokens is known.
    bike.minPriceTokens?.let { CrystalAmount(it, label = "от", color = CourierColors.textPrimary) }
    Button(
        onClick = onTakeClick,
        enabled = canTake,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CourierColors.info),
    ) { TakeLabel() }
}

@Composable
internal fun HistoryRentalCard(rental: BikeRentalRentalDto) = RentalCard {
    // Only CANCELED shows the cancel time. Every other history status is labelled as returned and
    // uses returnedAt.
    val status = if (rental.status == "CANCELED") "Отменена ${CourierFormatters.dateTime(rental.canceledAt, ZoneId.systemDefault().id)}" else "Возвращена ${CourierFormatters.dateTime(rental.returnedAt, ZoneId.systemDefault().id)}"
    RentalTitle(rental.bikeName, status)
    // A penalty line appears only for a positive cancelPenaltyTokens; null or zero shows nothing.
    rental.cancelPenaltyTokens?.takeIf { it > 0 }?.let { CrystalAmount(it, label = "Штраф:", color = CourierColors.errorText) }
}
