/*
 * Registers the courier cabinet's destinations on a NavGraphBuilder and keeps an ongoing
 * notification for waiting at a pickup point. Each destination reads its typed route arguments and
 * builds its view model through a factory given the Application and, in most cases, the courier's
 * userId. It then wires screen callbacks that either push another typed route or start an
 * activity. Many destinations hook view model reload and pause into lifecycle resume and pause.
 * The notification helpers are separate from the graph, except that the Transfer destination
 * cancels the same notification id when it sends the user back past the job.
 */
package com.selnenix.vl.courier

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.selnenix.vl.CourierCityChatActivity
import com.selnenix.vl.CourierRequestDetailDto
import com.selnenix.vl.MainActivity
import com.selnenix.vl.R
import com.selnenix.vl.courier.active_jobs.CourierActiveJobsScreen
import com.selnenix.vl.courier.active_jobs.CourierActiveJobsViewModel
import com.selnenix.vl.courier.components.CourierCabinetScreen
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.components.CourierJobHistoryScreen
import com.selnenix.vl.courier.components.CourierJobScreen
import com.selnenix.vl.courier.components.CourierOffersScreen
import com.selnenix.vl.courier.components.CourierShiftsScreen
import com.selnenix.vl.courier.components.CourierTaskDetailScreen
import com.selnenix.vl.courier.components.CourierTasksScreen
import com.selnenix.vl.courier.components.CourierWorkZonesScreen
import com.selnenix.vl.courier.news.CourierNewsDetailScreen
import com.selnenix.vl.courier.news.CourierNewsDetailViewModel
import com.selnenix.vl.courier.news.CourierNewsScreen
import com.selnenix.vl.courier.news.CourierNewsViewModel
import com.selnenix.vl.courier.photocontrol.PhotoControlViewModel
import com.selnenix.vl.courier.photocontrol.components.PhotoControlScreen
import com.selnenix.vl.courier.rental.RentalViewModel
import com.selnenix.vl.courier.rental.components.RentalReturnScreen
import com.selnenix.vl.courier.rental.components.RentalScreen
import com.selnenix.vl.courier.rental.components.RentalStartScreen
import com.selnenix.vl.courier.rental.components.RentalTakeScreen
import com.selnenix.vl.courier.settings.CourierSettingsViewModel
import com.selnenix.vl.courier.settings.components.CourierSettingsScreen
import com.selnenix.vl.courier.stats.CourierRatingStatsViewModel
import com.selnenix.vl.courier.stats.components.CourierRatingStatsScreen
import com.selnenix.vl.courier.transfer.CourierTransferViewModel
import com.selnenix.vl.courier.transfer.components.CourierTransferScreen
import com.selnenix.vl.errands.ErrandsViewModel
import com.selnenix.vl.errands.components.ErrandsRoute
import com.selnenix.vl.ui.LifecycleResumePause
import java.time.Instant
import java.time.OffsetDateTime

/**
 * Граф навигации курьерского кабинета.
 * Возврат назад выходит из домена через [onExitDomain], если стек навигации пуст.
 */
fun NavGraphBuilder.courierCabinetGraph(
    navController: NavHostController,
    userId: Int,
    onExitDomain: () -> Unit
) {
    // Shared back action for every destination. popBackStack returns false when there is no entry
    // to pop, and only then is onExitDomain called. It pops exactly one entry, so from NewsDetail
    // it lands on News, not on the Cabinet.
    val onRoot = {
        if (!navController.popBackStack()) onExitDomain()
    }
    // Hub screen. Its view model lives in this back stack entry, and WorkZones reuses it through
    // the entry lookup below.
    composable<CourierCabinetRoute.Cabinet> {
        val context = LocalContext.current
        val application = context.applicationContext as Application
        // viewModel() uses the factory only when this entry has no CourierCabinetViewModel yet;
        // later recompositions get the same instance until the entry leaves the back stack.
        val viewModel = viewModel<CourierCabinetViewModel>(
            factory = CourierCabinetViewModel.Factory(application, userId)
        )
        // Reload runs on every resume, including returns from pushed destinations and from the
        // city chat activity, so the hub refreshes after the user comes back.
        LifecycleResumePause(
            onResume = viewModel::reload,
            onPause = viewModel::onScreenPaused
        )
        // Most callbacks push a typed route onto this NavHostController. City chat instead starts
        // a separate activity, passing the courier id as an extra.
        CourierCabinetScreen(
            vm = viewModel,
            onBack = onRoot,
            onOpenJob = { id ->
                navController.navigate(CourierCabinetRoute.Job(id))
            },
            onOpenActiveJobs = {
                navController.navigate(CourierCabinetRoute.ActiveJobs)
            },
            onOpenJobHistory = {
                navController.navigate(CourierCabinetRoute.JobHistory)
            },
            onOpenShifts = {
                navController.navigate(CourierCabinetRoute.Shifts)
            },
            onOpenOffers = {
                navController.navigate(CourierCabinetRoute.Offers)
            },
            onOpenNews = {
                navController.navigate(CourierCabinetRoute.News)
            },
            onOpenTasks = {
                navController.navigate(CourierCabinetRoute.Tasks)
            },
            onOpenCityChat = {
                context.startActivity(Intent(context, CourierCityChatActivity::class.java).putExtra("courier_city_chat_user_id", userId))
            },
            onOpenRentals = {
                navController.navigate(CourierCabinetRoute.Rentals)
            },
            onOpenErrands = {
                navController.navigate(CourierCabinetRoute.Errands)
            },
            onOpenRatingStats = {
                navController.navigate(CourierCabinetRoute.RatingStats)
            },
            onOpenSettings = {
                navController.navigate(CourierCabinetRoute.Settings)
            },
            onOpenPhotoCheck = {
                navController.navigate(CourierCabinetRoute.PhotoControl)
            },
            onOpenZones = {
                navController.navigate(CourierCabinetRoute.WorkZones)
            }
        )
    }
    // Zones screen shares the hub's state instead of owning a view model.
    composable<CourierCabinetRoute.WorkZones> {
        val application = LocalContext.current.applicationContext as Application
        // getBackStackEntry throws if no Cabinet entry is on the back stack. In this graph
        // WorkZones is pushed only from the Cabinet screen. remember(it) does the lookup once per
        // WorkZones entry.
        val parentEntry = remember(it) { navController.getBackStackEntry<CourierCabinetRoute.Cabinet>() }
        // Passing the Cabinet entry as owner returns the hub's existing view model, so changes
        // made here are visible on the hub after going back.
        val cabinetViewModel = viewModel<CourierCabinetViewModel>(
            viewModelStoreOwner = parentEntry,
            factory = CourierCabinetViewModel.Factory(application, userId)
        )
        // The resume and pause hooks act on the shared cabinet view model, the same instance the
        // hub itself reloads.
        LifecycleResumePause(
            onResume = cabinetViewModel::reload,
            onPause = cabinetViewModel::onScreenPaused
        )
        CourierWorkZonesScreen(vm = cabinetViewModel, onBack = onRoot)
    }
    // Active jobs list, reloaded on resume so it reflects changes made on a Job screen after
    // returning.
    composable<CourierCabinetRoute.ActiveJobs> {
        val application = LocalContext.current.applicationContext as Application
        val activeJobsViewModel = viewModel<CourierActiveJobsViewModel>(
            factory = CourierActiveJobsViewModel.Factory(application, userId)
        )
        LifecycleResumePause(
            onResume = activeJobsViewModel::reload,
            onPause = activeJobsViewModel::onScreenPaused
        )
        CourierActiveJobsScreen(
            vm = activeJobsViewModel,
            onBack = onRoot,
            onOpenJob = { id ->
                navController.navigate(CourierCabinetRoute.Job(id))
            }
        )
    }
    // No lifecycle hooks here, so returning from a job does not trigger a reload from this
    // destination.
    composable<CourierCabinetRoute.JobHistory> {
        val application = LocalContext.current.applicationContext as Application
        val historyVm = viewModel<CourierJobHistoryViewModel>(
            factory = CourierJobHistoryViewModel.Factory(application, userId)
        )
        CourierJobHistoryScreen(
            vm = historyVm,
            onBack = onRoot,
            onOpenJob = { id ->
                navController.navigate(CourierCabinetRoute.Job(id))
            }
        )
    }
    composable<CourierCabinetRoute.Shifts> {
        val application = LocalContext.current.applicationContext as Application
        val shiftsVm = viewModel<CourierShiftsViewModel>(
            factory = CourierShiftsViewModel.Factory(application, userId)
        )
        CourierShiftsScreen(viewModel = shiftsVm, onBack = onRoot)
    }
    // Offers screen hands the chosen offer to MainActivity instead of a destination in this graph.
    composable<CourierCabinetRoute.Offers> {
        val context = LocalContext.current
        val application = context.applicationContext as Application
        val offersVm = viewModel<CourierOffersViewModel>(
            factory = CourierOffersViewModel.Factory(application, userId)
        )
        // Only a resume hook is registered; nothing is called on pause.
        LifecycleResumePause(onResume = offersVm::refresh)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task, removing
        // activities above it, rather than stacking a new copy. The extras carry the target name,
        // user id, request id and the planned-API flag.
        CourierOffersScreen(
            vm = offersVm,
            onBack = onRoot,
            onOpenOffer = { requestId ->
                context.startActivity(
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ).putExtra("nav_target", "courier_call")
                        .putExtra("nav_user_id", userId)
                        .putExtra("nav_request_id", requestId)
                        .putExtra("nav_use_planned_api", true)
                )
            }
        )
    }
    // News list refreshed on each resume; opening an item pushes NewsDetail with its id.
    composable<CourierCabinetRoute.News> {
        val application = LocalContext.current.applicationContext as Application
        val newsVm = viewModel<CourierNewsViewModel>(
            factory = CourierNewsViewModel.Factory(application, userId)
        )
        LifecycleResumePause(onResume = newsVm::reload)
        CourierNewsScreen(
            viewModel = newsVm,
            onBack = onRoot,
            onOpenNews = { id -> navController.navigate(CourierCabinetRoute.NewsDetail(id)) }
        )
    }
    // The news id comes from the typed route. The view model is scoped to this entry, so each
    // pushed detail gets its own instance bound to its id.
    composable<CourierCabinetRoute.NewsDetail> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.NewsDetail>()
        val application = LocalContext.current.applicationContext as Application
        val detailVm = viewModel<CourierNewsDetailViewModel>(
            factory = CourierNewsDetailViewModel.Factory(application, userId, route.newsId)
        )
        CourierNewsDetailScreen(vm = detailVm, onBack = onRoot)
    }
    // Tasks list has no lifecycle hooks; data loading is left to the view model.
    composable<CourierCabinetRoute.Tasks> {
        val application = LocalContext.current.applicationContext as Application
        val tasksVm = viewModel<CourierTasksViewModel>(
            factory = CourierTasksViewModel.Factory(application, userId)
        )
        CourierTasksScreen(
            viewModel = tasksVm,
            onBack = onRoot,
            onOpenTask = { taskId ->
                // Открываем детальный экран задания
                navController.navigate(CourierCabinetRoute.TaskDetail(taskId))
            }
        )
    }
    // Same pattern as NewsDetail: the task id travels in the route and is fixed into the
    // entry-scoped view model.
    composable<CourierCabinetRoute.TaskDetail> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.TaskDetail>()
        val application = LocalContext.current.applicationContext as Application
        val taskDetailVm = viewModel<CourierTaskDetailViewModel>(
            factory = CourierTaskDetailViewModel.Factory(application, userId, route.taskId)
        )
        CourierTaskDetailScreen(
            viewModel = taskDetailVm,
            onBack = onRoot
        )
    }
    composable<CourierCabinetRoute.Settings> {
        val application = LocalContext.current.applicationContext as Application
        val settingsVm = viewModel<CourierSettingsViewModel>(
            factory = CourierSettingsViewModel.Factory(application, userId)
        )
        CourierSettingsScreen(
            vm = settingsVm,
            onBack = onRoot
        )
    }
    // Photo control loads on every resume, so data is fetched again after returning from other
    // screens or the background.
    composable<CourierCabinetRoute.PhotoControl> {
        val application = LocalContext.current.applicationContext as Application
        val photoControlVm = viewModel<PhotoControlViewModel>(
            factory = PhotoControlViewModel.Factory(application, userId)
        )
        LifecycleResumePause(onResume = photoControlVm::load)
        PhotoControlScreen(
            vm = photoControlVm,
            onBack = onRoot
        )
    }
    // Rental hub. Start, Take and Return each create their own RentalViewModel in their own entry,
    // so state loaded here is not shared with them.
    composable<CourierCabinetRoute.Rentals> {
        val application = LocalContext.current.applicationContext as Application
        val rentalVm = viewModel<RentalViewModel>(
            factory = RentalViewModel.Factory(application, userId)
        )
        // load runs on every resume, including the return from a Start, Take or Return screen.
        LifecycleResumePause(onResume = rentalVm::load)
        RentalScreen(
            viewModel = rentalVm,
            onBack = onRoot,
            onOpenStart = { bikeId -> navController.navigate(CourierCabinetRoute.RentalStart(bikeId)) },
            onOpenTake = { rentalId -> navController.navigate(CourierCabinetRoute.RentalTake(rentalId)) },
            onOpenReturn = { rentalId -> navController.navigate(CourierCabinetRoute.RentalReturn(rentalId)) }
        )
    }
    // The only destination whose factory is given a boolean instead of userId.
    composable<CourierCabinetRoute.Errands> {
        val application = LocalContext.current.applicationContext as Application
        val errandsVm = viewModel<ErrandsViewModel>(
            factory = ErrandsViewModel.Factory(application, true)
        )
        ErrandsRoute(
            vm = errandsVm,
            onBack = onRoot
        )
    }
    composable<CourierCabinetRoute.RatingStats> {
        val application = LocalContext.current.applicationContext as Application
        val statsVm = viewModel<CourierRatingStatsViewModel>(
            factory = CourierRatingStatsViewModel.Factory(application, userId)
        )
        CourierRatingStatsScreen(
            vm = statsVm,
            onBack = onRoot
        )
    }
    // Separate RentalViewModel instance scoped to this entry; the rental id comes from the route.
    composable<CourierCabinetRoute.RentalTake> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.RentalTake>()
        val application = LocalContext.current.applicationContext as Application
        val rentalVm = viewModel<RentalViewModel>(
            factory = RentalViewModel.Factory(application, userId)
        )
        RentalTakeScreen(vm = rentalVm, rentalId = route.rentalId, onBack = onRoot)
    }
    // Start screen receives the bike id chosen on the rental hub through its route.
    composable<CourierCabinetRoute.RentalStart> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.RentalStart>()
        val application = LocalContext.current.applicationContext as Application
        val rentalVm = viewModel<RentalViewModel>(
            factory = RentalViewModel.Factory(application, userId)
        )
        RentalStartScreen(vm = rentalVm, bikeId = route.bikeId, onBack = onRoot)
    }
    composable<CourierCabinetRoute.RentalReturn> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.RentalReturn>()
        val application = LocalContext.current.applicationContext as Application
        val rentalVm = viewModel<RentalViewModel>(
            factory = RentalViewModel.Factory(application, userId)
        )
        RentalReturnScreen(vm = rentalVm, rentalId = route.rentalId, onBack = onRoot)
    }
    // Job destination, keyed by the request id in its route; ActiveJobs, JobHistory and the hub
    // push it.
    composable<CourierCabinetRoute.Job> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.Job>()
        val context = LocalContext.current
        val application = context.applicationContext as Application
        val jobVm = viewModel<CourierJobViewModel>(
            factory = CourierJobViewModel.Factory(application, userId, route.requestId)
        )
        LifecycleResumePause(
            onResume = jobVm::onResumed,
            onPause = jobVm::onPaused
        )
        // Keyed on the view model, so collection starts once when the destination enters
        // composition and stops when it leaves. Events emitted while it is not composed are not
        // handled here.
        LaunchedEffect(jobVm) {
            jobVm.cityChatEvents.collect { event ->
                when (event) {
                    CourierJobViewModel.ChatEvent.OpenCityChat -> {
                        context.startActivity(
                            Intent(context, CourierCityChatActivity::class.java).putExtra(
                                "courier_city_chat_user_id",
                                userId
                            )
                        )
                    }
                }
            }
        }

        // The transfer route carries both the request id and the XP penalty shown by the job
        // screen, so Transfer can start without fetching them again.
        CourierJobScreen(
            viewModel = jobVm,
            onBack = onRoot,
            onOpenTransfer = { requestId, xpPenalty ->
                navController.navigate(CourierCabinetRoute.Transfer(requestId = requestId, xpPenalty = xpPenalty))
            }
        )
    }
    // Transfer destination; its factory receives the request id and the initial penalty from the
    // route.
    composable<CourierCabinetRoute.Transfer> { entry ->
        val route = entry.toRoute<CourierCabinetRoute.Transfer>()
        val context = LocalContext.current
        val application = context.applicationContext as Application
        val transferVm = viewModel<CourierTransferViewModel>(
            factory = CourierTransferViewModel.Factory(
                application = application,
                userId = userId,
                requestId = route.requestId,
                initialXpPenalty = route.xpPenalty
            )
        )
        // NavigateToJob cancels the pickup-wait notification and pops up to and including the Job
        // entry whose route equals Job(route.requestId). The user lands on whatever was below that
        // job, such as ActiveJobs. If no such entry exists, nothing is popped.
        LaunchedEffect(transferVm) {
            transferVm.events.collect { event ->
                when (event) {
                    is CourierTransferViewModel.TransferEvent.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                    CourierTransferViewModel.TransferEvent.NavigateToJob -> {
                        NotificationManagerCompat.from(context).cancel(PICKUP_WAIT_NOTIFICATION_ID)
                        navController.popBackStack(CourierCabinetRoute.Job(route.requestId), inclusive = true)
                    }
                }
            }
        }
        // Separate effect so load is not tied to event collection. It runs whenever this
        // destination enters composition, including after activity recreation, when the view model
        // survives but the effect restarts.
        LaunchedEffect(transferVm) { transferVm.load() }
        CourierCabinetTheme {
            // Collected inside the theme so the screen recomposes on each new uiState value.
            val s by transferVm.uiState.collectAsState()
            CourierTransferScreen(
                state = s,
                onBack = onRoot,
                onTransfer = transferVm::submit
            )
        }
    }
}

/**
 * Channel id and notification id shared by notify and both cancel calls. Only one pickup-wait
 * notification can exist at a time, whichever job posted it last.
 */
private const val PICKUP_WAIT_CHANNEL_ID = "courier_pickup_wait"
private const val PICKUP_WAIT_NOTIFICATION_ID = 4107

/**
 * Shows, updates or removes the pickup-wait notification from a job detail. It is meant to be
 * called again whenever the job changes.
 */
internal fun updatePickupWaitingNotification(
    context: Context,
    userId: Int,
    job: CourierRequestDetailDto
) {
    val manager = NotificationManagerCompat.from(context)
    // Any status other than "arrived_pickup", a null pickupWaiting, or an active flag that is
    // false or null removes the notification and stops.
    if (job.status != "arrived_pickup" || job.pickupWaiting?.active != true) {
        manager.cancel(PICKUP_WAIT_NOTIFICATION_ID)
        return
    }
    // The check above guarantees pickupWaiting is non-null here.
    val waiting = job.pickupWaiting
    val freeUntilMillis = parsePickupInstantMillis(waiting.freeUntil)
    // Paid only when paid waiting is enabled, freeUntil parses, and the clock has passed it. For
    // example, with freeUntilMillis 1000 and current time 1500 the title is the paid one. An
    // unparseable or missing freeUntil always keeps the free title.
    val isPaid = waiting.paidEnabled && freeUntilMillis != null && System.currentTimeMillis() > freeUntilMillis
    val title = if (isPaid) "Платное ожидание заказа" else "Ожидание заказа"
    // A null or blank pickup point title, after trimming, falls back to a generic text.
    val pointTitle = job.pickupPoint?.title?.trim().orEmpty().ifBlank { "Ожидание в точке выдачи" }
    // On Android 8+ the channel must exist before notify, or the notification is not shown.
    ensurePickupWaitNotificationChannel(context)
    // Using job.id as request code gives each job its own PendingIntent. FLAG_UPDATE_CURRENT
    // replaces the extras of an existing one with the same code. FLAG_IMMUTABLE is required when
    // targeting Android 12+. The extras ask MainActivity to open the cabinet and this job.
    val openIntent = PendingIntent.getActivity(
        context,
        job.id,
        Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ).putExtra("nav_target", "courier_cabinet")
            .putExtra("nav_user_id", userId)
            .putExtra("nav_open_job", true)
            .putExtra("nav_request_id", job.id),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    // Ongoing keeps it from being swiped away. Only-alert-once stops repeated calls with the same
    // id from sounding again. High priority applies below Android 8, where channels do not exist.
    val notification = NotificationCompat.Builder(context, PICKUP_WAIT_CHANNEL_ID)
        .setSmallIcon(R.drawable.baseline_access_time_24)
        .setContentTitle(title)
        .setContentText(pointTitle)
        .setContentIntent(openIntent)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .build()
    // Any exception from notify is discarded, so a failed post leaves no notification and does not
    // reach the caller.
    runCatching { manager.notify(PICKUP_WAIT_NOTIFICATION_ID, notification) }
}

/**
 * Creating a channel with an existing id adds no duplicate, and a user-changed importance is kept,
 * so this runs on every update.
 */
private fun ensurePickupWaitNotificationChannel(context: Context) {
    // Notification channels exist only from API 26, so older devices skip this step.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    manager.createNotificationChannel(
        NotificationChannel(
            PICKUP_WAIT_CHANNEL_ID,
            "Ожидание заказа",
            NotificationManager.IMPORTANCE_HIGH
        )
    )
}

/**
 * Returns epoch millis for a timestamp string, or null when it is null, blank or unparseable.
 */
private fun parsePickupInstantMillis(value: String?): Long? {
    val raw = value?.trim().orEmpty()
    if (raw.isBlank()) return null
    // Instant.parse handles the UTC form ending in Z. If that throws, OffsetDateTime.parse tries
    // text with an explicit numeric offset, and if that fails too the result is null.
    return runCatching { Instant.parse(raw).toEpochMilli() }
        .getOrElse { runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }.getOrNull() }
}
