/*
 * Registers the courier-call screens on a Compose navigation graph and wires up their view models,
 * navigation and the Android views used for dialing, cancelling and rating. Each destination
 * builds its view model through a factory that gets the application, the user id and the typed
 * route's arguments. The flow runs from the points list to point detail or straight to request
 * creation, then on to the request detail, which the my-requests list can also open. The request
 * detail destination collects one-shot view model events and turns them into an activity hand-off,
 * a toast or the review bottom sheet. Every destination shares one back action that pops the stack
 * or leaves the domain when nothing is left to pop.
 */
package com.selnenix.vl.courier

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.toRoute
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.selnenix.vl.CourierOfferActivity
import com.selnenix.vl.FoodMessageDialog
import com.selnenix.vl.R
import com.selnenix.vl.courier.components.CourierCabinetTheme
import com.selnenix.vl.courier.create.CourierCreateScreen
import com.selnenix.vl.courier.create.CourierCreateViewModel
import com.selnenix.vl.courier.my_requests.CourierMyRequestsScreen
import com.selnenix.vl.courier.my_requests.CourierMyRequestsViewModel
import com.selnenix.vl.courier.point_detail.CourierPointDetailScreen
import com.selnenix.vl.courier.point_detail.CourierPointDetailViewModel
import com.selnenix.vl.courier.points.CourierPointsScreen
import com.selnenix.vl.courier.points.CourierPointsViewModel
import com.selnenix.vl.courier.points.rememberCourierPointOpenAction
import com.selnenix.vl.courier.request_detail.CourierRequestDetailScreen
import com.selnenix.vl.courier.request_detail.CourierRequestDetailUiState
import com.selnenix.vl.courier.request_detail.CourierRequestDetailViewModel
import com.selnenix.vl.ui.LifecycleResumePause

/**
 * userId is passed into every view model factory below, so all destinations work for the same
 * user.
 */
fun NavGraphBuilder.courierCallGraph(
    navController: NavHostController,
    userId: Int,
    onExitDomain: () -> Unit,
) {
    // popBackStack returns false when nothing could be popped; only then does control leave the
    // courier domain through onExitDomain.
    val onBack: () -> Unit = { if (!navController.popBackStack()) onExitDomain() }

    composable<CourierCallRoute.Points> {
        val app = LocalContext.current.applicationContext as Application
        val vm: CourierPointsViewModel = viewModel(
            factory = CourierPointsViewModel.Factory(app, userId),
        )
        // Points with externalOrderEnabled skip the detail screen and go straight to request
        // creation. launchSingleTop stops a second copy of the destination from being stacked when
        // it is already on top, for example after a double tap.
        val onOpenPoint = rememberCourierPointOpenAction(userId, onAllowed = { point ->
            if (point.externalOrderEnabled) {
                navController.navigate(CourierCallRoute.CreateRequest(point.id)) {
                    launchSingleTop = true
                }
            } else {
                navController.navigate(CourierCallRoute.PointDetail(point.id)) {
                    launchSingleTop = true
                }
            }
        })
        // Forwards lifecycle resume and pause to the view model; the create and my-requests
        // destinations do not get this forwarding.
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)
        CourierPointsScreen(
            vm = vm,
            onBack = onBack,
            onPointClick = onOpenPoint,
            onMyRequestsClick = {
                navController.navigate(CourierCallRoute.MyRequests)
            },
        )
    }

    composable<CourierCallRoute.PointDetail> { entry ->
        val app = LocalContext.current.applicationContext as Application
        val route = entry.toRoute<CourierCallRoute.PointDetail>()
        val vm: CourierPointDetailViewModel = viewModel(
            factory = CourierPointDetailViewModel.Factory(app, userId, route.pointId),
        )
        val onOpenPoint = rememberCourierPointOpenAction(userId, onAllowed = { point ->
            navController.navigate(CourierCallRoute.CreateRequest(point.id)) {
                launchSingleTop = true
            }
        })
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)
        CourierPointDetailScreen(
            vm = vm,
            onBack = onBack,
            onOpenRequest = { pointId -> pointId?.let(onOpenPoint) },
            onMyRequestsClick = {
                navController.navigate(CourierCallRoute.MyRequests)
            },
            onCreateRequest = { pointId ->
                navController.navigate(CourierCallRoute.CreateRequest(pointId ?: route.pointId)) {
                    // Removes the detail entry, so back from creation skips it:
                    // Points→PointDetail(7) becomes Points→CreateRequest(7).
                    popUpTo<CourierCallRoute.PointDetail> { inclusive = true }
                    launchSingleTop = true
                }
            },
        )
    }

    composable<CourierCallRoute.CreateRequest> { entry ->
        val app = LocalContext.current.applicationContext as Application
        val route = entry.toRoute<CourierCallRoute.CreateRequest>()
        val vm: CourierCreateViewModel = viewModel(
            factory = CourierCreateViewModel.Factory(app, userId, route.pointId),
        )
        CourierCabinetTheme {
            CourierCreateScreen(
                vm = vm,
                onBack = onBack,
                onOrderCreated = { requestId ->
                    navController.navigate(CourierCallRoute.Request(requestId)) {
                        // Drops the creation form once the order exists, so back from the new
                        // request does not reopen it: Points→CreateRequest(3) becomes
                        // Points→Request(id).
                        popUpTo<CourierCallRoute.CreateRequest> { inclusive = true }
                    }
                },
            )
        }
    }

    composable<CourierCallRoute.MyRequests> {
        val app = LocalContext.current.applicationContext as Application
        val vm: CourierMyRequestsViewModel = viewModel(
            factory = CourierMyRequestsViewModel.Factory(app, userId),
        )
        CourierMyRequestsScreen(
            vm = vm,
            onBack = onBack,
            onRequestClick = { requestId ->
                navController.navigate(CourierCallRoute.Request(requestId))
            },
        )
    }

    composable<CourierCallRoute.Request> { entry ->
        val app = LocalContext.current.applicationContext as Application
        val context = LocalContext.current
        // The host context must be an AppCompatActivity, because the dialer and both dialogs need
        // an activity; the cast throws for any other context.
        val activity = context as AppCompatActivity
        val route = entry.toRoute<CourierCallRoute.Request>()
        val vm: CourierRequestDetailViewModel = viewModel(
            factory = CourierRequestDetailViewModel.Factory(
                application = app,
                userId = userId,
                requestId = route.requestId,
                useCourierJobApi = route.useCourierJobApi,
                useCourierPlannedApi = route.useCourierPlannedApi,
                allowOfferFallback = route.allowOfferFallback,
            ),
        )

        // Keyed on the view model instance, so collection starts once per instance and stops when
        // this destination leaves composition.
        LaunchedEffect(vm) {
            vm.events.collect { event ->
                when (event) {
                    is CourierRequestDetailViewModel.DetailEvent.FallbackToOffer -> {
                        // Hands the request over to CourierOfferActivity with the user and request
                        // ids as extras, then leaves this destination so back does not return to
                        // it.
                        context.startActivity(
                            Intent(context, CourierOfferActivity::class.java)
                                .putExtra("courier_user_id", userId)
                                .putExtra("courier_request_id", route.requestId),
                        )
                        onBack()
                    }
                    is CourierRequestDetailViewModel.DetailEvent.AutoShowReview -> {
                        showReviewDialog(activity, vm, route.requestId)
                    }
                    is CourierRequestDetailViewModel.DetailEvent.Toast ->
                        Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        LifecycleResumePause(onResume = vm::onResume, onPause = vm::onPause)

        CourierRequestDetailScreen(
            vm = vm,
            onBack = onBack,
            onCallCourier = { phone -> openDialer(activity, phone) },
            onCancelRequest = { confirmCancelRequest(activity, vm) },
            onRateCourier = { showReviewDialog(activity, vm, route.requestId) },
        )
    }
}

/**
 * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
 */
private fun openDialer(activity: AppCompatActivity, phone: String) {
    val normalized = phone.trim()
    // A blank or whitespace-only number does nothing.
    if (normalized.isBlank()) return
    // Uri.encode escapes characters such as '#' so they stay part of the number and are not read
    // as URI syntax.
    activity.startActivity(
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(normalized)}")),
    )
}

private fun confirmCancelRequest(
    activity: AppCompatActivity,
    vm: CourierRequestDetailViewModel,
) {
    // Reads a one-time snapshot of the state; when it is not Content or has no item, the fee and
    // grace values fall back to 50 percent and 120 seconds.
    val item = (vm.uiState.value as? CourierRequestDetailUiState.Content)?.item
    val feePercent = item?.customerCancelFeePercent ?: 50
    val gracePeriodSec = item?.customerCancelGracePeriodSec ?: 120
    // Cancellation only happens through the positive button; closing the dialog leaves the request
    // as it is.
    FoodMessageDialog.show(
        activity = activity,
        title = activity.getString(R.string.courier_cancel_request_title),
        message = activity.getString(
            R.string.courier_cancel_request_message_with_fee,
            feePercent,
            gracePeriodSec,
        ),
        positiveLabel = activity.getString(R.string.courier_cancel_request_confirm),
        negativeLabel = activity.getString(R.string.courier_dialog_close),
        onPositive = { vm.cancelRequest() },
    )
}

private fun showReviewDialog(
    activity: AppCompatActivity,
    vm: CourierRequestDetailViewModel,
    requestId: Int,
) {
    // The automatic event and the manual rate button both pass through these guards. The dialog
    // opens only when the state is Content and its pending review id matches this route's request;
    // otherwise the call returns with no feedback.
    val content = vm.uiState.value as? CourierRequestDetailUiState.Content ?: return
    if (content.pendingReviewRequestId != requestId) return

    val dialogView = activity.layoutInflater.inflate(R.layout.dialog_courier_rating, null)
    val stars = listOf(
        dialogView.findViewById<TextView>(R.id.ratingStar1),
        dialogView.findViewById<TextView>(R.id.ratingStar2),
        dialogView.findViewById<TextView>(R.id.ratingStar3),
        dialogView.findViewById<TextView>(R.id.ratingStar4),
        dialogView.findViewById<TextView>(R.id.ratingStar5),
    )
    val comment = dialogView.findViewById<EditText>(R.id.ratingCommentInput)
    val valueLabel = dialogView.findViewById<TextView>(R.id.ratingValueLabel)
    val cancelButton = dialogView.findViewById<Button>(R.id.ratingCancelBtn)
    val sendButton = dialogView.findViewById<Button>(R.id.ratingSendBtn)

    // Zero means no star is chosen yet; the star listeners, updateStars and the send handler all
    // share this captured variable.
    var rating = 0
    fun updateStars() {
        stars.forEachIndexed { index, star ->
            val isSelected = index < rating
            star.setTextColor(Color.parseColor(if (isSelected) "#F6B90A" else "#AFC0DC"))
            star.alpha = if (isSelected) 1f else 0.92f
        }
        valueLabel.text = if (rating > 0) {
            activity.getString(R.string.courier_rating_value_format, rating)
        } else {
            activity.getString(R.string.courier_rating_select_prompt)
        }
    }

    stars.forEachIndexed { index, star ->
        star.setOnClickListener {
            // Turns the zero-based position into a rating from 1 to 5.
            rating = index + 1
            updateStars()
        }
    }
    updateStars()

    val dialog = BottomSheetDialog(activity).apply {
        setContentView(dialogView)
        // Back and outside taps cannot close the sheet, so it closes only through the cancel
        // button or a successful submit.
        setCancelable(false)
        setOnShowListener {
            // Clears the background of the Material sheet container once shown, so only the
            // inflated layout's own background is visible.
            findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                ?.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    cancelButton.setOnClickListener { dialog.dismiss() }
    sendButton.setOnClickListener {
        // Sending with no star chosen shows the prompt as a toast and keeps the dialog open.
        if (rating <= 0) {
            Toast.makeText(activity, activity.getString(R.string.courier_rating_select_prompt), Toast.LENGTH_SHORT).show()
            return@setOnClickListener
        }
        // A blank or whitespace-only comment is sent as null instead of an empty string.
        val reviewComment = comment.text?.toString()?.trim()?.ifBlank { null }
        // Locks every control while the submission is in flight to block a second submit; a failed
        // result unlocks them so the user can retry.
        cancelButton.isEnabled = false
        sendButton.isEnabled = false
        stars.forEach { it.isEnabled = false }
        vm.submitReview(rating = rating, comment = reviewComment) { success ->
            if (success) {
                dialog.dismiss()
            } else {
                cancelButton.isEnabled = true
                sendButton.isEnabled = true
                stars.forEach { it.isEnabled = true }
            }
        }
    }

    // The dialog is shown only after all listeners are attached.
    dialog.show()
}
