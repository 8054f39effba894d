/*
 * Registers the three destinations of the courier verification domain: the verification screen, a
 * moderation queue and a moderation detail screen. Each destination gets its view model, with the
 * moderation ones built through factories from the application, the user id and, for the detail
 * screen, the route arguments, and then starts loading inside a LaunchedEffect. The detail screen
 * asks the queue to reload by writing a boolean under KEY_MODERATION_DONE into the queue entry's
 * saved state. The queue watches that key, reloads and then clears it. Back from the first two
 * screens goes through safeBack.
 */
package com.selnenix.vl.courier

import android.app.Application

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute

import com.selnenix.vl.courier.verification.VerificationViewModel
import com.selnenix.vl.courier.verification.components.VerificationScreen
import com.selnenix.vl.courier.verification.components.VerificationTheme
import com.selnenix.vl.courier.verification.moderation.CourierModerationDetailViewModel
import com.selnenix.vl.courier.verification.moderation.CourierModerationQueueViewModel
import com.selnenix.vl.courier.verification.moderation.components.CourierModerationDetailScreen
import com.selnenix.vl.courier.verification.moderation.components.CourierModerationQueueScreen
import com.selnenix.vl.ui.LifecycleResumePause

/**
 * The detail screen writes this key and the queue reads and resets it, both on the queue entry's
 * SavedStateHandle, so both sides must use the same string.
 */
private const val KEY_MODERATION_DONE = "courier_moderation_done"

fun NavGraphBuilder.courierVerificationGraph(
    navController: NavHostController,
    userId: Int,
    onExitDomain: () -> Unit,
) {
    // Leaves the domain once there is nothing left to pop.
    val safeBack: () -> Unit = {
        if (!navController.popBackStack()) onExitDomain()
    }
    composable<CourierVerificationRoute.Verification> {
        val viewModel = viewModel<VerificationViewModel>()
        // Keyed on userId, so init runs when this destination enters composition and again only if
        // userId changes, not on every recomposition.
        LaunchedEffect(userId) {
            viewModel.init(userId)
        }
        // remember keyed on the view model keeps the same function reference across
        // recompositions, so the resume callback passed in stays stable.
        LifecycleResumePause(onResume = remember(viewModel) { viewModel::onResume })
        VerificationScreen(
            vm = viewModel,
            onBack = safeBack,
        )
    }
    composable<CourierVerificationRoute.ModerationQueue> { backStackEntry ->
        val appContext = LocalContext.current.applicationContext as Application
        val vm = viewModel<CourierModerationQueueViewModel>(
            factory = CourierModerationQueueViewModel.Factory(appContext, userId),
        )
        // Loads the queue when this entry's view model enters composition.
        LaunchedEffect(vm) { vm.loadQueue() }
        val moderationDone = backStackEntry.savedStateHandle
            .getStateFlow(KEY_MODERATION_DONE, false)
            .collectAsState()
        // When the detail screen sets the flag to true, this reloads the queue and resets it to
        // false, so the next completed moderation triggers a reload again. The reset reruns the
        // effect with false, which does nothing.
        LaunchedEffect(moderationDone.value) {
            if (moderationDone.value) {
                vm.loadQueue()
                backStackEntry.savedStateHandle[KEY_MODERATION_DONE] = false
            }
        }
        VerificationTheme {
            CourierModerationQueueScreen(
                vm = vm,
                onBack = safeBack,
                onOpenDetail = { requestId, canApprove ->
                    if (requestId > 0) {
                        navController.navigate(
                            CourierVerificationRoute.ModerationDetail(
                                requestId = requestId,
                                canApprove = canApprove,
                            )
                        )
                    }
                },
            )
        }
    }
    composable<CourierVerificationRoute.ModerationDetail> { backStackEntry ->
        val appContext = LocalContext.current.applicationContext as Application
        // Rebuilds the typed route from the entry's arguments to get requestId and canApprove for
        // the factory.
        val route = backStackEntry
            .toRoute<CourierVerificationRoute.ModerationDetail>()
        val vm = viewModel<CourierModerationDetailViewModel>(
            factory = CourierModerationDetailViewModel.Factory(
                appContext,
                userId,
                route.requestId,
                route.canApprove,
            ),
        )
        // Loads the request when this view model enters composition.
        LaunchedEffect(vm) { vm.load() }
        VerificationTheme {
            // onDone sets the flag before popping, because after the pop
            // previousBackStackEntry no longer points at the queue.
            CourierModerationDetailScreen(
                vm = vm,
                onBack = { navController.popBackStack() },
                onDone = {
                    navController.previousBackStackEntry
                        ?.savedStateHandle
                        ?.set(KEY_MODERATION_DONE, true)
                    navController.popBackStack()
                },
            )
        }
    }
}
