/*
 * Shows the external-order wizard and routes all of its actions to CourierCreateViewModel. It
 * draws nothing until the UI state holds both a wizard and point info. While it is on screen,
 * incoming-call navigation events go to the view model and incoming calls stay suppressed. Both
 * are undone when it leaves. Back presses discard the wizard, and a one-second loop ticks the view
 * model.
 */
package com.selnenix.vl.courier.create

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.selnenix.vl.ui.LifecycleResumePause
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ExternalOrderWizardScreen(
    ui: CourierCreateUiState,
    vm: CourierCreateViewModel,
    onExit: () -> Unit,
) {
    // Returning early renders nothing and also skips every effect below, so neither the call
    // subscription nor the suppression starts.
    val wizard = ui.wizard ?: return
    val pointInfo = ui.pointInfo ?: return
    val context = LocalContext.current.applicationContext
    val coroutineScope = rememberCoroutineScope()
    // Keyed on vm and context, so a change of either cancels the collector and clears suppression
    // before both are set up again.
    DisposableEffect(vm, context) {
        val job = coroutineScope.launch {
            com.selnenix.vl.calling.IncomingCallRegistry.navEvents.collect { nav ->
                vm.onCallNav(context, nav)
            }
        }
        com.selnenix.vl.calling.IncomingCallRegistry.setSuppressed(true)
        onDispose {
            job.cancel()
            com.selnenix.vl.calling.IncomingCallRegistry.setSuppressed(false)
        }
    }
    // Shared by the system back button and the wizard's own back action
    val onBack = { vm.onWizardDiscard(onExit) }
    BackHandler(onBack = onBack)
    LifecycleResumePause(vm::onWizardResume, vm::onWizardPause)
    // Drives the wizard's countdowns once per second while the screen is shown
    LaunchedEffect(vm) {
        // The loop stops only when the effect is cancelled, because delay is cancellable; that
        // happens on leaving composition or when vm changes.
        while (true) {
            delay(1000)
            vm.onWizardTick()
        }
    }
    ExternalOrderWizardContent(
        pointInfo = pointInfo,
        state = wizard,
        onBack = onBack,
        onConfirmStep = {
            vm.openScheduleBottomSheet(
                points = wizard.scheduleSlots ?: emptyList(),
                userSlots = wizard.slots.map { slot ->
                    com.selnenix.vl.model.NewAppealScheduleUserSlotDto(
                        fromDate = slot.fromDate,
                        toDate = slot.toDate,
                    )
                },
            )
        },
        onProfile = vm::onWizardProfile,
        onPickSchedule = vm::onPickScheduleClick,
        onProfileAgain = vm::onWizardProfile,
        onConfirm = vm::onWizardConfirm,
        onAcceptTime = vm::acceptExternalTime,
        onOpenPartner = vm::onWizardOpenPartner,
        onDiscard = vm::onWizardDiscard,
        onRetry = vm::onWizardRetryCreation,
        onTerms = vm::onWizardTerms,
        onDeliveryToDoor = vm::onWizardDeliveryToDoor,
        onOpenContext = {
            com.selnenix.vl.calling.IncomingCallRegistry.openExternalAcceptedAppealChat(context)
        },
    )
}
