/*
 * Registers the carpool destinations on a navigation graph and connects each one to its view
 * model. The destinations are verification, moderation, and one shared form destination used for
 * both ride offers and ride requests. Back navigation pops the stack and falls back to an exit
 * callback when nothing is left. The form destination listens to one-shot view-model events to
 * show toasts and leave after publishing. It also opens Material date and time pickers whose
 * confirmations write back into the same view model.
 */
package com.selnenix.vl.carpool

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.selnenix.vl.CarpoolActivity
import com.selnenix.vl.R
import com.selnenix.vl.carpool.createform.CarpoolFormViewModel
import com.selnenix.vl.carpool.createform.FormMode
import com.selnenix.vl.carpool.createform.components.CarpoolFormScreen
import com.selnenix.vl.carpool.feed.components.CarpoolTheme
import com.selnenix.vl.carpool.verification.CarpoolVerificationViewModel
import com.selnenix.vl.carpool.verification.components.CarpoolVerificationScreen
import com.selnenix.vl.carpool.verification.moderation.CarpoolModerationViewModel
import com.selnenix.vl.carpool.verification.moderation.components.CarpoolModerationScreen
import com.selnenix.vl.courier.verification.components.VerificationTheme
import com.selnenix.vl.ui.LifecycleResumePause
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneOffset

fun NavGraphBuilder.carpoolGraph(
    navController: NavHostController,
    onExitDomain: () -> Unit,
) {
    // Every destination uses this. popBackStack returns false when there is no entry left to pop,
    // and only then is the carpool domain left through onExitDomain.
    val onBack: () -> Unit = {
        if (!navController.popBackStack()) {
            onExitDomain()
        }
    }

    composable<CarpoolRoute.Verification> {
        val vm: CarpoolVerificationViewModel = viewModel()
        // Keyed on the view model, so init runs once per instance rather than on every
        // recomposition; start below behaves the same way.
        LaunchedEffect(vm) { vm.init() }
        LifecycleResumePause(vm::onResume)
        CarpoolVerificationScreen(vm = vm, onBack = onBack)
    }

    composable<CarpoolRoute.Moderation> {
        val vm: CarpoolModerationViewModel = viewModel()
        LaunchedEffect(vm) { vm.start() }
        VerificationTheme {
            CarpoolModerationScreen(vm = vm, onBack = onBack)
        }
    }

    // Ride offers and requests share one form destination; only the form mode and the success
    // message resource differ.
    composable<CarpoolRoute.CreateRide> {
        CarpoolFormDestination(
            navController = navController,
            mode = FormMode.RIDE,
            publishedMessageRes = R.string.carpool_ride_published_done,
            onBack = onBack,
        )
    }

    composable<CarpoolRoute.CreateRequest> {
        CarpoolFormDestination(
            navController = navController,
            mode = FormMode.REQUEST,
            publishedMessageRes = R.string.carpool_request_published_done,
            onBack = onBack,
        )
    }
}

@Composable
private fun CarpoolFormDestination(
    navController: NavHostController,
    mode: FormMode,
    publishedMessageRes: Int,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    // The factory passes the application and the mode, so the view model is built for the chosen
    // form type; viewModel scopes it to this destination's back stack entry.
    val vm: CarpoolFormViewModel = viewModel(
        factory = CarpoolFormViewModel.Factory(app, mode),
    )

    // Collects form events while this view model stays in composition. A Published event shows the
    // success text, then asks the hosting CarpoolActivity to reload its feed (only when the
    // context is one), then pops back to the previous screen.
    LaunchedEffect(vm) {
        vm.events.collect { event ->
            when (event) {
                is CarpoolFormViewModel.FormEvent.Published -> {
                    Toast.makeText(context, context.getString(publishedMessageRes), Toast.LENGTH_SHORT).show()
                    (context as? CarpoolActivity)?.reloadFeedFromChild()
                    navController.popBackStack()
                }
                is CarpoolFormViewModel.FormEvent.ShowToast -> {
                    Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    // collectAsState recomposes the form each time the view model's state flow emits.
    val state by vm.uiState.collectAsState()
    CarpoolTheme {
        CarpoolFormScreen(
            state = state,
            onBack = onBack,
            onOriginChange = vm::onFrom,
            onDestinationChange = vm::onTo,
            onCommentChange = vm::onComment,
            onPickOrigin = vm::onTo,
            onPickDate = { showCarpoolDatePicker(context, vm) },
            onPickTime = { showCarpoolTimePicker(context, vm) },
            onDecreaseSeats = vm::decSeats,
            onIncreaseSeats = vm::incSeats,
            onCompTypeChange = vm::setCompType,
            onCompAmountChange = vm::onCompAmount,
            onTogglePush = vm::togglePush,
            onToggleHighlight = vm::toggleHighlight,
            onPublish = vm::publish,
        )
    }
}

private fun showCarpoolDatePicker(context: Context, vm: CarpoolFormViewModel) {
    // Material pickers are dialog fragments and need a FragmentActivity's fragment manager; with
    // any other context nothing is shown.
    val activity = context as? FragmentActivity ?: return
    val start = vm.uiState.value.date
    // MaterialDatePicker selections are UTC-midnight milliseconds, so the stored date is converted
    // at UTC start of day and read back in UTC below. Using the device zone on either side could
    // shift the picked day by one.
    val millis = start.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    val picker = MaterialDatePicker.Builder.datePicker()
        .setTitleText(activity.getString(R.string.carpool_pick_date_title))
        .setSelection(millis)
        .build()
    picker.addOnPositiveButtonClickListener { selection ->
        val picked = Instant.ofEpochMilli(selection)
            .atZone(ZoneOffset.UTC).toLocalDate()
        vm.setDate(picked)
    }
    picker.show(activity.supportFragmentManager, "carpoolFormDatePicker")
}

private fun showCarpoolTimePicker(context: Context, vm: CarpoolFormViewModel) {
    val activity = context as? FragmentActivity ?: return
    val current = vm.uiState.value.time
    // The picker opens on the time already held in the form state, in 24-hour format; for example,
    // a stored 18:30 sets hour 18 and minute 30.
    val picker = MaterialTimePicker.Builder()
        .setTimeFormat(TimeFormat.CLOCK_24H)
        .setHour(current.hour)
        .setMinute(current.minute)
        .setTitleText(activity.getString(R.string.carpool_pick_time_title))
        .build()
    // Hour and minute are read from the picker when it is confirmed; dismissing it leaves the
    // form's time unchanged.
    picker.addOnPositiveButtonClickListener {
        vm.setTime(LocalTime.of(picker.hour, picker.minute))
    }
    picker.show(activity.supportFragmentManager, "carpoolFormTimePicker")
}
