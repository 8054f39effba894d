/*
 * Registers the partner section's destinations on a Compose navigation graph using type-safe route
 * classes from PartnerRoute. Each destination builds its ViewModel through a factory that receives
 * the Application and the userId captured by partnerGraph. Each screen also gets a back callback
 * that pops the shared NavHostController, except Menu, whose back calls onExitDomain. List screens
 * pass the chosen item forward in different ways: Points sends the point's id, title, address and
 * its current date filter; Couriers sends the whole courier object as JSON through
 * PartnerCourierDtoNavType; Tasks sends only the task id.
 */
package com.selnenix.vl.partner

import android.app.Application
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.selnenix.vl.PartnerCourierDto
import com.selnenix.vl.partner.couriers.PartnerCourierDetailScreen
import com.selnenix.vl.partner.couriers.PartnerCouriersScreen
import com.selnenix.vl.partner.couriers.PartnerCouriersViewModel
import com.selnenix.vl.partner.deliveries.PartnerDeliveriesScreen
import com.selnenix.vl.partner.deliveries.PartnerDeliveriesViewModel
import com.selnenix.vl.partner.deliveries.PartnerPlannedDeliveriesScreen
import com.selnenix.vl.partner.deliveries.PartnerPlannedDeliveriesViewModel
import com.selnenix.vl.partner.dividends.PartnerDividendsScreen
import com.selnenix.vl.partner.dividends.PartnerDividendsViewModel
import com.selnenix.vl.partner.finance.PartnerFinanceScreen
import com.selnenix.vl.partner.finance.PartnerFinanceViewModel
import com.selnenix.vl.partner.map.PartnerMapScreen
import com.selnenix.vl.partner.map.PartnerMapViewModel
import com.selnenix.vl.partner.menu.PartnerMenuScreen
import com.selnenix.vl.partner.menu.PartnerMenuViewModel
import com.selnenix.vl.partner.points.PartnerPointDeliveriesScreen
import com.selnenix.vl.partner.points.PartnerPointDeliveriesViewModel
import com.selnenix.vl.partner.points.PartnerPointsScreen
import com.selnenix.vl.partner.points.PartnerPointsViewModel
import com.selnenix.vl.partner.tasks.PartnerTaskDetailScreen
import com.selnenix.vl.partner.tasks.PartnerTaskDetailViewModel
import com.selnenix.vl.partner.tasks.PartnerTasksScreen
import com.selnenix.vl.partner.tasks.PartnerTasksViewModel
import com.selnenix.vl.partner.updates.PartnerUpdatesScreen
import com.selnenix.vl.partner.updates.PartnerUpdatesViewModel
import kotlin.reflect.typeOf
import kotlinx.serialization.json.Json

/**
 * NavType для передачи [PartnerCourierDto] в аргументах маршрута в виде JSON.
 */
val PartnerCourierDtoNavType = object : NavType<PartnerCourierDto>(isNullableAllowed = false) {
    // The generated kotlinx.serialization serializer is shared by all four overrides, so encoding
    // and decoding use the same format.
    private val serializer = PartnerCourierDto.serializer()
    // A missing key yields null rather than an exception, but a present string that is not valid
    // JSON makes decodeFromString throw.
    override fun get(bundle: Bundle, key: String): PartnerCourierDto? =
        bundle.getString(key)?.let { Json.decodeFromString(serializer, it) }

    // Parses plain JSON text into the object, the reverse of the encodeToString step inside
    // serializeAsValue.
    override fun parseValue(value: String): PartnerCourierDto =
        Json.decodeFromString(serializer, value)

    // The bundle holds the raw JSON without Uri.encode, which is why get can decode it directly.
    override fun put(bundle: Bundle, key: String, value: PartnerCourierDto) {
        bundle.putString(key, Json.encodeToString(serializer, value))
    }

    // Uri.encode percent-escapes JSON characters such as braces, quotes and slashes so the object
    // can sit inside a route string; for example, "{" becomes "%7B".
    override fun serializeAsValue(value: PartnerCourierDto): String =
        Uri.encode(Json.encodeToString(serializer, value))
}

/**
 * Every destination's factory receives the same userId, and onExitDomain is used only by the Menu
 * screen's back action.
 */
fun NavGraphBuilder.partnerGraph(
    navController: NavHostController,
    userId: Int,
    onExitDomain: () -> Unit,
) {
    composable<PartnerRoute.Menu> {
        // The factories need an Application, so the context's applicationContext is cast to it.
        val app = LocalContext.current.applicationContext as Application
        // viewModel scopes the instance to this back stack entry, so it survives recomposition and
        // lives as long as the entry stays on the stack.
        val vm: PartnerMenuViewModel = viewModel(factory = PartnerMenuViewModel.factory(app, userId))
        // The trailing lambda receives a route object from the menu and navigates to it, so the
        // menu screen chooses the destination.
        PartnerMenuScreen(viewModel = vm, onBack = onExitDomain) { navController.navigate(it) }
    }
    composable<PartnerRoute.Deliveries> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerDeliveriesViewModel = viewModel(factory = PartnerDeliveriesViewModel.factory(app, userId))
        PartnerDeliveriesScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.PlannedDeliveries> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerPlannedDeliveriesViewModel = viewModel(factory = PartnerPlannedDeliveriesViewModel.factory(app, userId))
        PartnerPlannedDeliveriesScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.Points> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerPointsViewModel = viewModel(factory = PartnerPointsViewModel.factory(app, userId))
        PartnerPointsScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
            onPointClick = { p ->
                val st = vm.uiState.value
                navController.navigate(PartnerRoute.PointDeliveries(p.id, p.title, p.address, st.selectedPreset, st.customFrom, st.customTo))
            },
        )
    }
    composable<PartnerRoute.PointDeliveries> { entry ->
        val app = LocalContext.current.applicationContext as Application
        // toRoute rebuilds the route data class from the entry's arguments, giving typed access to
        // pointId, preset and the dates.
        val args = entry.toRoute<PartnerRoute.PointDeliveries>()
        // A blank preset falls back to "today", so "" or "  " becomes "today", while any non-blank
        // value passes through unchanged.
        val p = args.preset.ifBlank { "today" }
        val vm: PartnerPointDeliveriesViewModel = viewModel(
            factory = PartnerPointDeliveriesViewModel.factory(app, userId, args.pointId, p, args.dateFrom, args.dateTo)
        )
        PartnerPointDeliveriesScreen(
            viewModel = vm,
            pointTitle = args.pointTitle.ifBlank { "Точка" },
            subtitle = args.pointAddress,
            onBack = { navController.popBackStack() },
        )
    }
    composable<PartnerRoute.Couriers> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerCouriersViewModel = viewModel(factory = PartnerCouriersViewModel.factory(app, userId))
        PartnerCouriersScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
            onOpenCourier = { navController.navigate(PartnerRoute.CourierDetail(it)) },
        )
    }
    // The typeMap is required because CourierDetail has a field of type PartnerCourierDto; without
    // this entry, navigation cannot turn that field into or out of route arguments.
    composable<PartnerRoute.CourierDetail>(typeMap = mapOf(typeOf<PartnerCourierDto>() to PartnerCourierDtoNavType)) { entry ->
        val args = entry.toRoute<PartnerRoute.CourierDetail>()
        // No ViewModel or network call is used here: the screen renders only the courier copy
        // carried in the route.
        PartnerCourierDetailScreen(
            courier = args.courier,
            onBack = { navController.popBackStack() },
        )
    }
    composable<PartnerRoute.Tasks> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerTasksViewModel = viewModel(factory = PartnerTasksViewModel.factory(app, userId))
        PartnerTasksScreen(
            viewModel = vm,
            onBack = { navController.popBackStack() },
            onTaskClick = { navController.navigate(PartnerRoute.TaskDetail(it.id)) },
        )
    }
    composable<PartnerRoute.TaskDetail> { entry ->
        val app = LocalContext.current.applicationContext as Application
        val args = entry.toRoute<PartnerRoute.TaskDetail>()
        // Because the ViewModel is scoped to the entry, opening two different tasks in sequence
        // gives each task its own instance.
        val vm: PartnerTaskDetailViewModel = viewModel(
            factory = PartnerTaskDetailViewModel.factory(app, userId, args.taskId)
        )
        PartnerTaskDetailScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.Finance> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerFinanceViewModel = viewModel(factory = PartnerFinanceViewModel.factory(app, userId))
        PartnerFinanceScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.Dividends> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerDividendsViewModel = viewModel(factory = PartnerDividendsViewModel.factory(app, userId))
        PartnerDividendsScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.Updates> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerUpdatesViewModel = viewModel(factory = PartnerUpdatesViewModel.factory(app, userId))
        PartnerUpdatesScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
    composable<PartnerRoute.FullMap> {
        val app = LocalContext.current.applicationContext as Application
        val vm: PartnerMapViewModel = viewModel(factory = PartnerMapViewModel.factory(app, userId))
        PartnerMapScreen(viewModel = vm, onBack = { navController.popBackStack() })
    }
}
