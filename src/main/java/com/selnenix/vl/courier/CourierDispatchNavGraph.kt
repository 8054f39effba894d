/*
 * Registers the courier dispatch flow as three composable destinations, keyed by the typed routes
 * Home, Request and PhotoCheck. Home pushes a Request or PhotoCheck route carrying an integer id.
 * Each detail destination reads that id back with toRoute and passes it, with the shared userId
 * and the Application, to its view model factory. All three screens share one back action: pop the
 * stack, or call onExitDomain when nothing is left to pop.
 */
package com.selnenix.vl.courier

import android.app.Application
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.selnenix.vl.courier.dispatch.CourierDispatchHomeViewModel
import com.selnenix.vl.courier.dispatch.CourierDispatchRequestViewModel
import com.selnenix.vl.courier.dispatch.CourierPhotoCheckReviewViewModel
import com.selnenix.vl.courier.dispatch.components.CourierDispatchHomeScreen
import com.selnenix.vl.courier.dispatch.components.CourierDispatchRequestScreen
import com.selnenix.vl.courier.dispatch.components.CourierPhotoCheckReviewScreen
import com.selnenix.vl.ui.LifecycleResumePause

/**
 * Граф навигации домена курьера: главная, заявка и фотопроверка.
 */
fun NavGraphBuilder.courierDispatchGraph(
    navController: NavHostController,
    userId: Int,
    onExitDomain: () -> Unit,
) {
    // Назад по стеку; если возвращаться некуда — выход из домена.
    val navigateBack: () -> Unit = {
        if (!navController.popBackStack()) onExitDomain()
    }

    composable<CourierDispatchRoute.Home> {
        val app = LocalContext.current.applicationContext as Application
        val vm: CourierDispatchHomeViewModel = viewModel(
            factory = CourierDispatchHomeViewModel.Factory(app, userId),
        )
        // Hands vm::refresh over as the resume callback, so Home can reload its data when it comes
        // back to the foreground, for example after a detail screen is popped.
        LifecycleResumePause(onResume = vm::refresh)
        // remember keyed on navController keeps the same lambda across recompositions, so the
        // screen gets a stable callback; the lambda is rebuilt only if navController changes.
        val openRequest: (Int) -> Unit = remember(navController) {
            val n: (Int) -> Unit = { requestId ->
                navController.navigate(CourierDispatchRoute.Request(requestId = requestId))
            }
            n
        }
        val openPhotoCheck: (Int) -> Unit = remember(navController) {
            val n: (Int) -> Unit = { checkId ->
                navController.navigate(CourierDispatchRoute.PhotoCheck(checkId = checkId))
            }
            n
        }
        CourierDispatchHomeScreen(
            vm = vm,
            onBack = navigateBack,
            onOpenRequest = openRequest,
            onOpenPhotoCheck = openPhotoCheck,
        )
    }

    composable<CourierDispatchRoute.Request> { backStackEntry ->
        val args = backStackEntry.toRoute<CourierDispatchRoute.Request>()
        val app = LocalContext.current.applicationContext as Application
        // viewModel() is scoped to this back-stack entry, so the factory runs once per entry; two
        // Request entries with different requestId values each get their own view model.
        val vm: CourierDispatchRequestViewModel = viewModel(
            factory = CourierDispatchRequestViewModel.Factory(
                application = app,
                userId = userId,
                requestId = args.requestId,
            ),
        )
        CourierDispatchRequestScreen(
            vm = vm,
            onBack = navigateBack,
        )
    }

    composable<CourierDispatchRoute.PhotoCheck> { backStackEntry ->
        val args = backStackEntry.toRoute<CourierDispatchRoute.PhotoCheck>()
        val app = LocalContext.current.applicationContext as Application
        // Same scoping as Request, with checkId taken from the PhotoCheck route instead.
        val vm: CourierPhotoCheckReviewViewModel = viewModel(
            factory = CourierPhotoCheckReviewViewModel.Factory(
                application = app,
                userId = userId,
                checkId = args.checkId,
            ),
        )
        CourierPhotoCheckReviewScreen(
            vm = vm,
            onBack = navigateBack,
        )
    }
}
