/*
 * Registers the app's top-level domain screens on an outer NavHostController, decoding each
 * screen's typed route arguments and mostly handing off to a nested NavHost with its own
 * controller and every transition set to None. Each nested graph or screen gets a back or exit
 * callback that pops the outer back stack, so leaving a domain returns to the top-level screen
 * that opened it. Start screens are picked from the route arguments, with positive ids winning
 * over defaults. The courier and errands screens first resolve a user id through
 * CourierFlowSupport from the hosting activity, and some of them stop with an auth dialog when
 * that id is not positive.
 */
package com.selnenix.vl

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import com.selnenix.vl.courier.CourierCabinetRoute
import com.selnenix.vl.courier.CourierCallRoute
import com.selnenix.vl.courier.CourierDispatchRoute
import com.selnenix.vl.courier.CourierVerificationRoute
import com.selnenix.vl.courier.courierCabinetGraph
import com.selnenix.vl.courier.courierCallGraph
import com.selnenix.vl.courier.courierDispatchGraph
import com.selnenix.vl.courier.courierVerificationGraph
import com.selnenix.vl.directory.DirectoryRoute
import com.selnenix.vl.directory.components.DirectoryTheme
import com.selnenix.vl.directory.directoryGraph
import com.selnenix.vl.errands.ErrandsViewModel
import com.selnenix.vl.errands.components.ErrandsRoute
import com.selnenix.vl.food_customer.FoodCustomerRoute
import com.selnenix.vl.food_customer.foodCustomerGraph
import com.selnenix.vl.partner.PartnerRoute
import com.selnenix.vl.partner.PartnerTheme
import com.selnenix.vl.partner.partnerGraph
import com.selnenix.vl.support.SupportViewModel
import com.selnenix.vl.support.components.SupportRoute

/**
 * Adds one composable per AppRoute type; toRoute decodes the back stack entry's arguments into
 * that type, and topNav is captured so each domain can pop itself off the outer stack.
 */
fun NavGraphBuilder.appDomainDestinations(topNav: NavHostController) {
    composable<AppRoute.Partner> { entry ->
        val args = entry.toRoute<AppRoute.Partner>()
        PartnerDestination(topNav, args.userId)
    }
    composable<AppRoute.FoodCustomer> { entry ->
        val args = entry.toRoute<AppRoute.FoodCustomer>()
        FoodCustomerDestination(topNav, args)
    }
    composable<AppRoute.Directory> { entry ->
        val args = entry.toRoute<AppRoute.Directory>()
        DirectoryDestination(topNav, args.listingId, args.moderationListingId)
    }
    composable<AppRoute.CourierCall> { entry ->
        val args = entry.toRoute<AppRoute.CourierCall>()
        CourierCallDestination(topNav, args)
    }
    composable<AppRoute.CourierCabinet> { entry ->
        val args = entry.toRoute<AppRoute.CourierCabinet>()
        CourierCabinetDestination(topNav, args)
    }
    composable<AppRoute.CourierVerification> { entry ->
        val args = entry.toRoute<AppRoute.CourierVerification>()
        CourierVerificationDestination(topNav, args.userId, args.openModeration)
    }
    composable<AppRoute.CourierDispatch> { entry ->
        val args = entry.toRoute<AppRoute.CourierDispatch>()
        CourierDispatchDestination(topNav, args)
    }
    composable<AppRoute.Support> {
        SupportDestination(topNav)
    }
    composable<AppRoute.Errands> { entry ->
        val args = entry.toRoute<AppRoute.Errands>()
        ErrandsDestination(topNav, args.userId, args.courierMode, args.errandId)
    }
}

/**
 * Partner domain under PartnerTheme, always starting at the menu; a negative userId reaches the
 * graph as 0, for example -1 becomes 0.
 */
@Composable
private fun PartnerDestination(
    topNav: NavHostController,
    userId: Int,
) {
    PartnerTheme {
        // The nested controller is remembered for this destination only, so the domain's inner
        // back stack is separate from topNav's.
        val nav = rememberNavController()
        NavHost(
            navController = nav,
            startDestination = PartnerRoute.Menu,
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            partnerGraph(
                navController = nav,
                userId = userId.coerceAtLeast(0),
                onExitDomain = { topNav.popBackStack() },
            )
        }
    }
}

@Composable
private fun FoodCustomerDestination(
    topNav: NavHostController,
    route: AppRoute.FoodCustomer,
) {
    val nav = rememberNavController()
    NavHost(
        navController = nav,
        startDestination = foodCustomerStartDestination(route),
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        foodCustomerGraph(
            nav = nav,
            userId = route.userId.coerceAtLeast(0),
            onBack = { topNav.popBackStack() },
        )
    }
}

/**
 * Order wins over catalog, which wins over the storefront list, and non-positive ids are ignored.
 * For example, orderId 5 with storefrontId 3 gives Order(5); orderId 0 with storefrontId 3 gives
 * Catalog(3, title); both 0 gives Storefronts.
 */
fun foodCustomerStartDestination(route: AppRoute.FoodCustomer): FoodCustomerRoute {
    if (route.orderId > 0) return FoodCustomerRoute.Order(route.orderId)
    if (route.storefrontId > 0) {
        return FoodCustomerRoute.Catalog(route.storefrontId, route.storefrontTitle)
    }
    return FoodCustomerRoute.Storefronts
}

@Composable
private fun DirectoryDestination(
    topNav: NavHostController,
    listingId: Int,
    moderationListingId: Int,
) {
    DirectoryTheme {
        val nav = rememberNavController()
        // A positive listingId opens the detail. Otherwise moderationListingId of 0 or more opens
        // moderation, so 0 counts as a moderation entry and only a negative value falls through to
        // Categories.
        val start: DirectoryRoute = when {
            listingId > 0 -> DirectoryRoute.Detail(listingId, 0)
            moderationListingId >= 0 -> DirectoryRoute.Moderation(moderationListingId.coerceAtLeast(0))
            else -> DirectoryRoute.Categories
        }
        NavHost(
            navController = nav,
            startDestination = start,
            enterTransition = { EnterTransition.None },
            exitTransition = { ExitTransition.None },
            popEnterTransition = { EnterTransition.None },
            popExitTransition = { ExitTransition.None },
        ) {
            directoryGraph(
                navController = nav,
                onExitDomain = { topNav.popBackStack() },
            )
        }
    }
}

@Composable
private fun CourierCallDestination(
    topNav: NavHostController,
    route: AppRoute.CourierCall,
) {
    // The cast needs the composition to be hosted directly by an AppCompatActivity; any other
    // context throws ClassCastException here.
    val navHostActivity = LocalContext.current as AppCompatActivity
    val uid = CourierFlowSupport.resolveUserId(navHostActivity, route.userId)
    // A non-positive resolved id shows the dialog, pops this destination and returns before any
    // nested controller or NavHost is created.
    if (uid <= 0) {
        CourierFlowSupport.showAuthRequiredDialog(navHostActivity)
        topNav.popBackStack()
        return
    }
    val nav = rememberNavController()
    // A positive requestId starts on that request and carries the three API and fallback flags
    // unchanged; otherwise the flow starts at the points screen.
    val start: CourierCallRoute = if (route.requestId > 0) {
        CourierCallRoute.Request(
            requestId = route.requestId,
            allowOfferFallback = route.allowOfferFallback,
            useCourierJobApi = route.useCourierJobApi,
            useCourierPlannedApi = route.useCourierPlannedApi,
        )
    } else {
        CourierCallRoute.Points
    }
    NavHost(
        navController = nav,
        startDestination = start,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        courierCallGraph(
            navController = nav,
            userId = uid,
            onExitDomain = { topNav.popBackStack() },
        )
    }
}

@Composable
private fun CourierCabinetDestination(
    topNav: NavHostController,
    route: AppRoute.CourierCabinet,
) {
    val navHostActivity = LocalContext.current as AppCompatActivity
    val uid = CourierFlowSupport.resolveUserId(navHostActivity, route.userId)
    if (uid <= 0) {
        CourierFlowSupport.showAuthRequiredDialog(navHostActivity)
        topNav.popBackStack()
        return
    }
    val nav = rememberNavController()
    // Branches are checked top to bottom. The job screen needs both openJob and a positive
    // requestId, so openJob with requestId 0 and newsId 7 opens NewsDetail(7), and a requestId
    // without openJob is ignored.
    val start: CourierCabinetRoute = when {
        route.openJob && route.requestId > 0 -> CourierCabinetRoute.Job(route.requestId)
        route.newsId > 0 -> CourierCabinetRoute.NewsDetail(route.newsId)
        route.taskId > 0 -> CourierCabinetRoute.TaskDetail(route.taskId)
        route.openPhotoControl -> CourierCabinetRoute.PhotoControl
        else -> CourierCabinetRoute.Cabinet
    }
    NavHost(
        navController = nav,
        startDestination = start,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        courierCabinetGraph(
            navController = nav,
            userId = uid,
            onExitDomain = { topNav.popBackStack() },
        )
    }
}

@Composable
private fun CourierVerificationDestination(
    topNav: NavHostController,
    userId: Int,
    openModeration: Boolean,
) {
    val navHostActivity = LocalContext.current as AppCompatActivity
    // Unlike the call and cabinet screens, the resolved id is passed on without an auth check, so
    // the graph can receive a non-positive id.
    val uid = CourierFlowSupport.resolveUserId(navHostActivity, userId)
    val nav = rememberNavController()
    val start: CourierVerificationRoute = if (openModeration) {
        CourierVerificationRoute.ModerationQueue
    } else {
        CourierVerificationRoute.Verification
    }
    NavHost(
        navController = nav,
        startDestination = start,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        courierVerificationGraph(
            navController = nav,
            userId = uid,
            onExitDomain = { topNav.popBackStack() },
        )
    }
}

@Composable
private fun CourierDispatchDestination(
    topNav: NavHostController,
    route: AppRoute.CourierDispatch,
) {
    val navHostActivity = LocalContext.current as AppCompatActivity
    val uid = CourierFlowSupport.resolveUserId(navHostActivity, route.userId)
    val nav = rememberNavController()
    // The host always starts at Home; any requested detail is pushed on top below, so back from it
    // returns to Home instead of leaving the domain.
    NavHost(
        navController = nav,
        startDestination = CourierDispatchRoute.Home,
        enterTransition = { EnterTransition.None },
        exitTransition = { ExitTransition.None },
        popEnterTransition = { EnterTransition.None },
        popExitTransition = { ExitTransition.None },
    ) {
        courierDispatchGraph(
            navController = nav,
            userId = uid,
            onExitDomain = { topNav.popBackStack() },
        )
    }
    // The flag is saved state keyed by both ids, so the push happens once per id pair and is not
    // repeated on top of a restored back stack after recreation. A new id pair gets a fresh false
    // flag.
    val startPushed = rememberSaveable(route.requestId, route.photoCheckId) { mutableStateOf(false) }
    // LaunchedEffect runs after this composition, so the NavHost above has already set the graph
    // that navigate needs.
    LaunchedEffect(route.requestId, route.photoCheckId) {
        if (startPushed.value) return@LaunchedEffect
        startPushed.value = true
        // requestId wins over photoCheckId. When neither is positive, only the flag is set and
        // Home stays on screen.
        when {
            route.requestId > 0 -> nav.navigate(CourierDispatchRoute.Request(route.requestId))
            route.photoCheckId > 0 -> nav.navigate(CourierDispatchRoute.PhotoCheck(route.photoCheckId))
        }
    }
}

@Composable
private fun SupportDestination(topNav: NavHostController) {
    // viewModel is scoped to the current owner, the outer back stack entry, so the Support model
    // lives as long as that entry. The factory gets the Application rather than the activity.
    val context = LocalContext.current.applicationContext as Application
    val vm: SupportViewModel = viewModel(factory = SupportViewModel.Factory(context))
    MaterialTheme {
        SupportRoute(
            viewModel = vm,
            onBack = { topNav.popBackStack() },
        )
    }
}

/**
 * errandId defaults to null, meaning open the list without a specific errand.
 */
@Composable
private fun ErrandsDestination(
    topNav: NavHostController,
    userId: Int,
    courierMode: Boolean,
    errandId: Int? = null,
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    val navHostActivity = context as AppCompatActivity
    // The same auth gate as the courier call and cabinet screens, applied before the view model is
    // created.
    val resolvedUserId = CourierFlowSupport.resolveUserId(navHostActivity, userId)
    if (resolvedUserId <= 0) {
        CourierFlowSupport.showAuthRequiredDialog(navHostActivity)
        topNav.popBackStack()
        return
    }
    // viewModel returns any model already held by this entry, so the factory, and with it
    // courierMode, only takes effect on first creation.
    val vm: ErrandsViewModel = viewModel(factory = ErrandsViewModel.Factory(application, courierMode))
    // Keyed on errandId, so vm.open runs once per distinct id; null or non-positive ids open
    // nothing.
    LaunchedEffect(errandId) {
        errandId?.takeIf { it > 0 }?.let(vm::open)
    }
    ErrandsRoute(
        vm = vm,
        onBack = { topNav.popBackStack() },
    )
}
