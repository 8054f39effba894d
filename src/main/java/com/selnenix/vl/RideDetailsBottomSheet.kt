/*
 * Shows one carpool ride in a full-height bottom sheet and lets the viewer act on it, with the
 * controls depending on whether the viewer drives that ride. The ride's summary comes in through
 * fragment arguments written by newInstance, and onViewCreated paints it at once. It then picks
 * the owner path or the passenger path and starts background threads that fetch live ride data,
 * responses, ratings and analytics through CarpoolApi. Every result is posted back to the UI
 * thread and bound onto views captured at setup. After any action succeeds, the matching loader
 * runs again, and the hosting CarpoolActivity, when present, is asked to reload its feed.
 */
package com.selnenix.vl

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi
import com.selnenix.vl.carpool.CarpoolErrorMessage
import com.selnenix.vl.carpool.CarpoolResponseDto
import com.selnenix.vl.carpool.CarpoolRideDto
import com.selnenix.vl.carpool.CarpoolRideMyResponseDto
import com.selnenix.vl.carpool.CarpoolRideOwnerAnalyticsDto
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A BottomSheetDialogFragment that is built only through newInstance, since onViewCreated reads
 * everything from arguments. All view references are local to onViewCreated and are passed down
 * explicitly, so each loader and binder works on exactly the views it is handed. The only mutable
 * fields are the two auto-rate flags.
 */
class RideDetailsBottomSheet : BottomSheetDialogFragment() {
    /**
     * Set once the rating dialog has been opened automatically, so later rebinds of a completed
     * response do not open it again for the same fragment instance.
     */
    private var autoRateDialogShown = false
    /**
     * Copied from the ARG_AUTO_OPEN_RATE_DRIVER argument in onViewCreated and only read when a
     * completed response is bound.
     */
    private var shouldAutoOpenRateDriver = false

    /**
     * Lazy because requireContext() only works once the fragment is attached; the first use is in
     * onViewCreated, when a context is available.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(requireContext().applicationContext) }

    /**
     * Forces the sheet to take the whole screen height and start fully expanded instead of
     * peeking. If the dialog is not a BottomSheetDialog, or its design_bottom_sheet container
     * cannot be found, the default sheet sizing is kept.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog as? BottomSheetDialog ?: return
        val bottomSheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        // Assigning the same params object back makes the view request a new layout, so the
        // MATCH_PARENT height set on the line above actually takes effect.
        bottomSheet.layoutParams = bottomSheet.layoutParams
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_ride_details, container, false)
    }

    /**
     * Reads all arguments, fills the static parts of the sheet, and then branches into the owner
     * setup or the passenger setup. The view-tracking call runs last, in both branches, whenever a
     * ride id is known.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val routeFrom = arguments?.getString(ARG_ROUTE_FROM).orEmpty()
        val routeTo = arguments?.getString(ARG_ROUTE_TO).orEmpty()
        val timeLabel = arguments?.getString(ARG_TIME_LABEL).orEmpty()
        val departAtRaw = arguments?.getString(ARG_DEPART_AT).orEmpty()
        val seatsLabel = arguments?.getString(ARG_SEATS_LABEL).orEmpty()
        val driverName = arguments?.getString(ARG_DRIVER_NAME).orEmpty()
        val driverAvatarUrl = arguments?.getString(ARG_DRIVER_AVATAR_URL).orEmpty()
        // Bundle.getLong returns 0 for a missing key, and newInstance omits ids that are not
        // positive, so takeIf turns both the absent case and the zero case into null.
        val rideId = arguments?.getLong(ARG_RIDE_ID)?.takeIf { it > 0L }
        val driverId = arguments?.getLong(ARG_DRIVER_ID)?.takeIf { it > 0L }
        val carModel = arguments?.getString(ARG_CAR_MODEL).orEmpty()
        val carBrand = arguments?.getString(ARG_CAR_BRAND).orEmpty()
        val carModelV2 = arguments?.getString(ARG_CAR_MODEL_V2).orEmpty()
        val carPlate = arguments?.getString(ARG_CAR_PLATE).orEmpty()
        val phone = arguments?.getString(ARG_PHONE).orEmpty()
        // True only when the key was written and holds true; newInstance writes the key only for a
        // non-null driverVerified, so null becomes false here.
        val driverVerified = arguments?.containsKey(ARG_DRIVER_VERIFIED) == true &&
            arguments?.getBoolean(ARG_DRIVER_VERIFIED, false) == true
        val commentText = arguments?.getString(ARG_COMMENT).orEmpty()
        val openSource = arguments?.getString(ARG_OPEN_SOURCE).orEmpty().trim().lowercase()
        // Any source other than "push", including an empty one, is reported to trackRideView as
        // "list".
        val openSourceForTracking = if (openSource == "push") "push" else "list"
        val highlightedResponseId = arguments?.getLong(ARG_HIGHLIGHT_RESPONSE_ID)?.takeIf { it > 0L }
        // A missing key or missing arguments both yield false, so the rating dialog opens on its
        // own only when a caller asked for it explicitly.
        shouldAutoOpenRateDriver = arguments?.getBoolean(ARG_AUTO_OPEN_RATE_DRIVER, false) ?: false
        val isRestricted = arguments?.getBoolean(ARG_IS_RESTRICTED, false) ?: false
        val rideStatus = arguments?.getString(ARG_RIDE_STATUS).orEmpty().trim().lowercase()
        // containsKey separates "no seat count given" (null) from a real 0, because getInt would
        // return 0 for both. applyOwnerActionState treats null the same as 0.
        val seatsFree =
            if (arguments?.containsKey(ARG_SEATS_FREE) == true) {
                arguments?.getInt(ARG_SEATS_FREE)
            } else {
                null
            }
        // The signed-in profile id, or null when no profile exists or its id is not positive; it
        // decides ownership and is sent as userId on every API call.
        val currentUserId = authRepository.getCurrentProfile()?.id?.takeIf { it > 0L }

        val contentContainer = view.findViewById<LinearLayout>(R.id.rideDetailsContent)
        val driverCard = view.findViewById<View>(R.id.rideDetailsDriverCard)
        val routeCard = view.findViewById<View>(R.id.rideDetailsRouteCard)
        val routeTextView = view.findViewById<TextView>(R.id.rideDetailsRoute)
        val timeChip = view.findViewById<TextView>(R.id.rideDetailsTimeChip)
        val dateChip = view.findViewById<TextView>(R.id.rideDetailsDateChip)
        val seatsChip = view.findViewById<TextView>(R.id.rideDetailsSeatsChip)
        val closeBtn = view.findViewById<View>(R.id.rideDetailsClose)
        val primaryBtn = view.findViewById<Button>(R.id.rideDetailsPrimaryBtn)
        val closeOwnBtn = view.findViewById<Button>(R.id.rideDetailsCloseOwnBtn)
        val callBtn = view.findViewById<View>(R.id.rideDetailsCallBtn)
        val copyBtn = view.findViewById<View>(R.id.rideDetailsCopyBtn)
        val contactsHint = view.findViewById<TextView>(R.id.rideDetailsContactsHint)
        val ownerStatsCard = view.findViewById<View>(R.id.rideDetailsOwnerStatsCard)
        val ownerStatsHeader = view.findViewById<View>(R.id.rideDetailsOwnerStatsHeader)
        val ownerStatsContent = view.findViewById<View>(R.id.rideDetailsOwnerStatsContent)
        val ownerStatsToggle = view.findViewById<TextView>(R.id.rideDetailsOwnerStatsToggle)
        val ownerPushTotal = view.findViewById<TextView>(R.id.rideDetailsOwnerPushTotal)
        val ownerPushUnique = view.findViewById<TextView>(R.id.rideDetailsOwnerPushUnique)
        val ownerListTotal = view.findViewById<TextView>(R.id.rideDetailsOwnerListTotal)
        val ownerListUnique = view.findViewById<TextView>(R.id.rideDetailsOwnerListUnique)
        val passengersCard = view.findViewById<View>(R.id.rideDetailsPassengersCard)
        val passengersCounters = view.findViewById<TextView>(R.id.rideDetailsPassengersCounters)
        val passengersEmpty = view.findViewById<TextView>(R.id.rideDetailsPassengersEmpty)
        val passengersList = view.findViewById<LinearLayout>(R.id.rideDetailsPassengersList)
        val footerText = view.findViewById<View>(R.id.rideDetailsFooterText)
        val driverNameView = view.findViewById<TextView>(R.id.rideDetailsDriverName)
        val driverRatingView = view.findViewById<TextView>(R.id.rideDetailsDriverRating)
        val driverAvatarView = view.findViewById<ImageView>(R.id.rideDetailsDriverAvatar)
        val driverCarView = view.findViewById<TextView>(R.id.rideDetailsDriverCar)
        val driverVerifiedMark = view.findViewById<ImageView>(R.id.rideDetailsDriverVerifiedMark)
        val routeCommentWrap = view.findViewById<View>(R.id.rideDetailsRouteCommentWrap)
        val routeCommentText = view.findViewById<TextView>(R.id.rideDetailsRouteCommentText)

        routeTextView.text = getString(R.string.carpool_route_format, routeFrom, routeTo)
        timeChip.text = timeLabel
        // Shows "-" for a blank value, and the raw text when it cannot be parsed.
        dateChip.text = formatDepartureDateLabel(departAtRaw)
        seatsChip.text = seatsLabel
        driverNameView.text = driverName
        driverRatingView.text = getString(R.string.carpool_driver_rating_placeholder)
        // Glide bound to this fragment stops the load when the fragment goes away; the placeholder
        // also covers a failed or missing URL.
        Glide.with(this)
            .load(NewsApi.resolveMediaUrl(driverAvatarUrl))
            .placeholder(R.drawable.img_avatar_placeholder)
            .error(R.drawable.img_avatar_placeholder)
            .circleCrop()
            .into(driverAvatarView)
        // The brand, V2 model and plate take priority; the combined ARG_CAR_MODEL string is used
        // only when the brand or V2 model is blank. The car line is hidden if even that fallback
        // is blank.
        val carLabel = buildCarLabel(carBrand, carModelV2, carPlate, carModel)
        driverCarView.apply {
            if (carLabel.isBlank()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                text = carLabel
            }
        }
        // The mark is always visible: a check when verified, a cross otherwise.
        applyVerificationMark(driverVerifiedMark, driverVerified)
        routeCommentWrap.apply {
            if (commentText.isBlank()) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                routeCommentText.text = commentText
            }
        }
        // Places the driver card and the route card at fixed slots near the top of the content
        // column, whatever their order in the layout file.
        reorderHeaderBlocks(contentContainer, driverCard, routeCard)

        closeBtn.setOnClickListener { dismiss() }
        // Owner mode requires the ride, driver and viewer ids to all be known and the driver to be
        // the viewer; a signed-out viewer or a ride without ids always gets the passenger path.
        val isOwnRide =
            rideId != null && driverId != null && currentUserId != null && driverId == currentUserId

        // Zeros shown until loadOwnerAnalytics returns; bindOwnerAnalytics also writes 0 for any
        // missing figure.
        ownerPushTotal.text = "0"
        ownerPushUnique.text = "0"
        ownerListTotal.text = "0"
        ownerListUnique.text = "0"

        // Owner path: a recruitment toggle plus a close-ad button, collapsible view statistics,
        // and the list of passenger responses, with call and copy hidden.
        if (isOwnRide) {
            primaryBtn.visibility = View.VISIBLE
            applyPrimaryButtonVisuals(primaryBtn)
            closeOwnBtn.visibility = View.VISIBLE
            closeOwnBtn.text = getString(R.string.carpool_close_ad)
            closeOwnBtn.isEnabled = true
            applySecondaryButtonVisuals(closeOwnBtn)
            ownerStatsCard.visibility = View.VISIBLE
            passengersCard.visibility = View.VISIBLE
            // Starts collapsed; tapping the header flips between the content and the toggle glyph.
            configureOwnerStatsCollapsible(
                headerView = ownerStatsHeader,
                contentView = ownerStatsContent,
                toggleView = ownerStatsToggle,
                collapsedInitially = true
            )
            // Moves these five views to the end of the column in the listed order, so the action
            // buttons end up at the very bottom.
            reorderOwnerBottomBlocks(
                container = contentContainer,
                passengersCard = passengersCard,
                ownerStatsCard = ownerStatsCard,
                footerText = footerText,
                primaryBtn = primaryBtn,
                secondaryBtn = closeOwnBtn
            )
            // The contact controls are for passengers reaching the driver, so they are hidden when
            // the viewer is the driver.
            callBtn.visibility = View.GONE
            copyBtn.visibility = View.GONE
            contactsHint.visibility = View.GONE

            // isOwnRide already guarantees both ids are non-null, so the 0L fallbacks only satisfy
            // the non-null parameter types below.
            val riderId = rideId ?: 0L
            val currentUser = currentUserId ?: 0L
            // Applies the state passed in the arguments right away. This sets the primary button's
            // tag before bindOwnerActionButtons installs the click handler that reads it, and
            // loadOwnerRideState then replaces it with server data.
            applyOwnerActionState(
                isRestricted = isRestricted,
                rideStatus = rideStatus,
                seatsFree = seatsFree,
                primaryBtn = primaryBtn,
                closeBtn = closeOwnBtn
            )
            // Fills the four view counters from the ride's ownerAnalytics; the callback is skipped
            // entirely if the fragment is detached by the time the fetch ends.
            loadOwnerAnalytics(riderId, currentUser) { analytics ->
                bindOwnerAnalytics(
                    analytics = analytics,
                    pushTotalView = ownerPushTotal,
                    pushUniqueView = ownerPushUnique,
                    listTotalView = ownerListTotal,
                    listUniqueView = ownerListUnique
                )
            }
            loadDriverRating(riderId, currentUser, driverRatingView)
            // afterDecision refreshes the owner buttons after each accept, reject or complete,
            // because those actions can change the ride's restriction or seat state on the server.
            loadOwnerResponses(
                rideId = riderId,
                currentUserId = currentUser,
                listContainer = passengersList,
                countersView = passengersCounters,
                emptyView = passengersEmpty,
                highlightedResponseId = highlightedResponseId,
                afterDecision = {
                    loadOwnerRideState(riderId, currentUser, primaryBtn, closeOwnBtn)
                }
            )
            // Installs the click handlers only; what the primary button does at click time is
            // decided by its tag, which applyOwnerActionState keeps up to date.
            bindOwnerActionButtons(
                rideId = riderId,
                currentUserId = currentUser,
                primaryBtn = primaryBtn,
                closeBtn = closeOwnBtn
            )
            // Re-reads the ride so the buttons reflect its current status, restriction and free
            // seats rather than the values passed in the arguments.
            loadOwnerRideState(
                rideId = riderId,
                currentUserId = currentUser,
                primaryBtn = primaryBtn,
                closeBtn = closeOwnBtn
            )
        } else {
            // Passenger path: only the primary button is shown at first, and its text, enabled
            // state and secondary button come from the viewer's response to this ride.
            ownerStatsCard.visibility = View.GONE
            passengersCard.visibility = View.GONE
            closeOwnBtn.visibility = View.GONE
            primaryBtn.visibility = View.VISIBLE
            applyPrimaryButtonVisuals(primaryBtn)

            // Shared by the initial setup and the allowContacts callback. Disabled buttons stay
            // visible but faded to 0.45 alpha, and the hint that explains why is shown only while
            // they are disabled.
            fun applyPassengerActionState(isEnabled: Boolean) {
                callBtn.visibility = View.VISIBLE
                copyBtn.visibility = View.VISIBLE
                callBtn.isEnabled = isEnabled
                copyBtn.isEnabled = isEnabled
                callBtn.alpha = if (isEnabled) 1f else 0.45f
                copyBtn.alpha = if (isEnabled) 1f else 0.45f
                contactsHint.visibility = if (isEnabled) View.GONE else View.VISIBLE
            }
            // Contacts stay locked until the fetched response turns out to be accepted or
            // completed.
            applyPassengerActionState(false)

            callBtn.setOnClickListener {
                openDialer(phone)
            }
            copyBtn.setOnClickListener {
                copyPhone(phone)
            }

            // The driver rating is passed 0L as the viewer id when signed out;
            // loadRideResponseState keeps the nullable id so the respond handler can ask the user
            // to sign in.
            if (rideId != null) {
                loadDriverRating(
                    rideId = rideId,
                    currentUserId = currentUserId ?: 0L,
                    ratingView = driverRatingView
                )
                loadRideResponseState(
                    rideId = rideId,
                    currentUserId = currentUserId,
                    primaryBtn = primaryBtn,
                    secondaryBtn = closeOwnBtn,
                    allowContacts = { canShowContacts ->
                        applyPassengerActionState(canShowContacts)
                    },
                    passengersCard = passengersCard,
                    passengersCounters = passengersCounters,
                    passengersEmpty = passengersEmpty,
                    passengersList = passengersList
                )
            } else {
                // Without a ride id nothing can be fetched or responded to, so the sheet stays
                // read-only with call and copy disabled.
                primaryBtn.isEnabled = false
                primaryBtn.text = getString(R.string.carpool_ride_unavailable)
            }
        }

        // The cookie and user id are read here on the main thread; the background thread only uses
        // the captured values.
        if (rideId != null) {
            val sessionCookie = getCachedSessionCookie()
            val openedUserId = currentUserId
            val openSourceValue = openSourceForTracking
            // Fire-and-forget: runCatching swallows any failure and nothing is posted back, so
            // tracking never affects the UI.
            Thread {
                runCatching {
                    CarpoolApi.trackRideView(
                        sessionCookie = sessionCookie,
                        rideId = rideId,
                        source = openSourceValue,
                        userId = openedUserId
                    )
                }
            }.start()
        }
    }

    /**
     * Fetches the ride on a background thread and hands the viewer's response to
     * bindPassengerActionState on the UI thread. It is called again after every passenger action
     * (respond, cancel, rate), so the same views are rebound with fresh server state each time.
     */
    private fun loadRideResponseState(
        rideId: Long,
        currentUserId: Long?,
        primaryBtn: Button,
        secondaryBtn: Button,
        allowContacts: (Boolean) -> Unit,
        passengersCard: View,
        passengersCounters: TextView,
        passengersEmpty: TextView,
        passengersList: LinearLayout
    ) {
        val sessionCookie = getCachedSessionCookie()
        Thread {
            val rideResult = runCatching {
                CarpoolApi.fetchRideById(
                    sessionCookie = sessionCookie,
                    rideId = rideId,
                    userId = currentUserId
                )
            }
            // If the fragment is no longer attached to an activity, activity is null and the
            // result is dropped without touching any view.
            activity?.runOnUiThread {
                // Guards against binding views after the fragment has been removed while the
                // request was in flight.
                if (!isAdded) return@runOnUiThread
                // A failed fetch leaves the contact buttons in whatever state they already had and
                // only marks the ride unavailable.
                if (rideResult.isFailure) {
                    primaryBtn.isEnabled = false
                    primaryBtn.text = getString(R.string.carpool_ride_unavailable)
                    return@runOnUiThread
                }
                val ride = rideResult.getOrNull()
                bindPassengerActionState(
                    rideId = rideId,
                    currentUserId = currentUserId,
                    sessionCookie = sessionCookie,
                    ride = ride,
                    response = ride?.myResponse,
                    primaryBtn = primaryBtn,
                    secondaryBtn = secondaryBtn,
                    allowContacts = allowContacts,
                    passengersCard = passengersCard,
                    passengersCounters = passengersCounters,
                    passengersEmpty = passengersEmpty,
                    passengersList = passengersList
                )
            }
        }.start()
    }

    /**
     * Maps the ride status and the viewer's own response status to the primary and secondary
     * buttons, the contact lock and the participants card. A closed ride is handled first, then
     * the response status is matched, and a missing or unknown status falls to the
     * respond-or-restricted branch. Each branch sets every button it uses, because this method
     * reruns on the same views after each action.
     */
    private fun bindPassengerActionState(
        rideId: Long,
        currentUserId: Long?,
        sessionCookie: String?,
        ride: CarpoolRideDto?,
        response: CarpoolRideMyResponseDto?,
        primaryBtn: Button,
        secondaryBtn: Button,
        allowContacts: (Boolean) -> Unit,
        passengersCard: View,
        passengersCounters: TextView,
        passengersEmpty: TextView,
        passengersList: LinearLayout
    ) {
        // Both statuses are trimmed and lowercased so they compare against the lowercase companion
        // constants; a null response or ride becomes an empty string.
        val status = response?.status.orEmpty().trim().lowercase()
        val rideStatus = ride?.status.orEmpty().trim().lowercase()
        // Baseline reset: later branches only change what differs from it, so state left over from
        // an earlier binding, such as a visible cancel button or the participants card, is cleared
        // here.
        primaryBtn.visibility = View.VISIBLE
        applyPrimaryButtonVisuals(primaryBtn)
        secondaryBtn.visibility = View.GONE
        secondaryBtn.isEnabled = true
        applySecondaryButtonVisuals(secondaryBtn)
        passengersCard.visibility = View.GONE

        // A closed ride overrides any response status, so even an accepted passenger sees the
        // closed label and loses the contacts.
        if (rideStatus == RIDE_STATUS_CLOSED) {
            primaryBtn.text = getString(R.string.carpool_closed)
            primaryBtn.isEnabled = false
            secondaryBtn.visibility = View.GONE
            allowContacts(false)
            return
        }

        when (status) {
            // Accepted: a disabled confirmation label, unlocked contacts, and the list of fellow
            // accepted passengers.
            RESPONSE_STATUS_ACCEPTED -> {
                primaryBtn.text = getString(R.string.carpool_response_confirmed_for_you)
                primaryBtn.isEnabled = false
                secondaryBtn.visibility = View.GONE
                allowContacts(true)
                bindPassengerParticipantsBlock(
                    ride = ride,
                    passengersCard = passengersCard,
                    passengersCounters = passengersCounters,
                    passengersEmpty = passengersEmpty,
                    passengersList = passengersList
                )
            }
            // Completed: the primary button becomes the rate-driver action, and contacts plus the
            // participants list stay available.
            RESPONSE_STATUS_COMPLETED -> {
                primaryBtn.text = getString(R.string.carpool_rate_driver)
                primaryBtn.isEnabled = true
                secondaryBtn.visibility = View.GONE
                // Does nothing when the response id is missing or not positive, so a tap on a
                // response without an id is silently ignored.
                val openRatingDialog = {
                    val responseId = response?.id?.takeIf { it > 0L }
                    if (responseId != null) {
                        showRatingDialog(
                            sessionCookie = sessionCookie,
                            currentUserId = currentUserId,
                            responseId = responseId,
                            primaryBtn = primaryBtn,
                            onSuccess = {
                                loadRideResponseState(
                                    rideId = rideId,
                                    currentUserId = currentUserId,
                                    primaryBtn = primaryBtn,
                                    secondaryBtn = secondaryBtn,
                                    allowContacts = allowContacts,
                                    passengersCard = passengersCard,
                                    passengersCounters = passengersCounters,
                                    passengersEmpty = passengersEmpty,
                                    passengersList = passengersList
                                )
                                (activity as? CarpoolActivity)?.reloadFeedFromChild()
                            }
                        )
                    }
                }
                primaryBtn.setOnClickListener {
                    openRatingDialog()
                }
                // One-shot auto-open: the flag is set before posting, so the reload that follows a
                // successful rating, or any other rebind, does not open the dialog a second time.
                if (shouldAutoOpenRateDriver && !autoRateDialogShown) {
                    autoRateDialogShown = true
                    // Posting to the button's queue opens the dialog after the current binding
                    // pass has finished, not in the middle of it.
                    primaryBtn.post {
                        openRatingDialog()
                    }
                }
                allowContacts(true)
                bindPassengerParticipantsBlock(
                    ride = ride,
                    passengersCard = passengersCard,
                    passengersCounters = passengersCounters,
                    passengersEmpty = passengersEmpty,
                    passengersList = passengersList
                )
            }
            // Pending: the primary button shows a disabled waiting label, and the secondary button
            // becomes the cancel-response action.
            RESPONSE_STATUS_PENDING -> {
                primaryBtn.text = getString(R.string.carpool_response_pending)
                primaryBtn.isEnabled = false
                secondaryBtn.visibility = View.VISIBLE
                secondaryBtn.text = getString(R.string.carpool_response_cancel)
                applySecondaryButtonVisuals(secondaryBtn)
                // The response id is read at tap time; without a positive id the tap does nothing
                // and the button stays enabled.
                secondaryBtn.setOnClickListener {
                    val responseId = response?.id?.takeIf { it > 0L } ?: return@setOnClickListener
                    // Disabled while the request runs so the same response is not cancelled twice;
                    // on success the rebind through loadRideResponseState resets it.
                    secondaryBtn.isEnabled = false
                    Thread {
                        runCatching {
                            CarpoolApi.cancelRideResponse(
                                sessionCookie = sessionCookie,
                                responseId = responseId,
                                userId = currentUserId
                            )
                        }.onSuccess {
                            activity?.runOnUiThread {
                                Toast.makeText(
                                    requireContext(),
                                    getString(R.string.carpool_response_cancelled),
                                    Toast.LENGTH_SHORT
                                ).show()
                                loadRideResponseState(
                                    rideId = rideId,
                                    currentUserId = currentUserId,
                                    primaryBtn = primaryBtn,
                                    secondaryBtn = secondaryBtn,
                                    allowContacts = allowContacts,
                                    passengersCard = passengersCard,
                                    passengersCounters = passengersCounters,
                                    passengersEmpty = passengersEmpty,
                                    passengersList = passengersList
                                )
                                (activity as? CarpoolActivity)?.reloadFeedFromChild()
                            }
                        }.onFailure { error ->
                            activity?.runOnUiThread {
                                // Re-enabled only on failure so the user can retry;
                                // CarpoolErrorMessage chooses between the generic cancel error and
                                // the sign-in message.
                                secondaryBtn.isEnabled = true
                                Toast.makeText(
                                    requireContext(),
                                    CarpoolErrorMessage.toUserMessage(
                                        error,
                                        getString(R.string.carpool_response_cancel_error),
                                        getString(R.string.carpool_auth_required)
                                    ),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }.start()
                }
                // Contacts stay locked until the driver accepts.
                allowContacts(false)
            }
            // Rejected and cancelled responses both end in a disabled label; this code offers no
            // way to respond to the ride again from these states.
            RESPONSE_STATUS_REJECTED -> {
                primaryBtn.text = getString(R.string.carpool_response_rejected)
                primaryBtn.isEnabled = false
                secondaryBtn.visibility = View.GONE
                allowContacts(false)
            }
            RESPONSE_STATUS_CANCELLED -> {
                primaryBtn.text = getString(R.string.carpool_response_cancelled_state)
                primaryBtn.isEnabled = false
                secondaryBtn.visibility = View.GONE
                allowContacts(false)
            }
            else -> {
                // No response yet, or an unrecognized status: a ride marked restricted blocks new
                // responses, otherwise the respond action is offered.
                val isRestricted = ride?.isRestricted == true
                if (isRestricted) {
                    primaryBtn.text = getString(R.string.carpool_recruitment_closed)
                    primaryBtn.isEnabled = false
                    secondaryBtn.visibility = View.GONE
                    allowContacts(false)
                } else {
                    primaryBtn.text = getString(R.string.carpool_respond)
                    primaryBtn.isEnabled = true
                    secondaryBtn.visibility = View.GONE
                    primaryBtn.setOnClickListener {
                        val userId = currentUserId
                        // Checked at tap time, not at bind time, so a signed-out viewer still sees
                        // an enabled respond button and gets the sign-in toast when tapping it.
                        if (userId == null || userId <= 0L) {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.carpool_auth_required),
                                Toast.LENGTH_SHORT
                            ).show()
                            return@setOnClickListener
                        }
                        // The callback runs only after the user confirms the dialog; message is
                        // null when the input is blank.
                        showRespondMessageDialog { message ->
                            primaryBtn.isEnabled = false
                            // The primary button is disabled before this thread starts; it is
                            // re-enabled on failure, while on success the reload rebinds it from
                            // the new response state.
                            Thread {
                                runCatching {
                                    CarpoolApi.respondToRide(
                                        sessionCookie = sessionCookie,
                                        rideId = rideId,
                                        message = message,
                                        userId = currentUserId
                                    )
                                }.onSuccess {
                                    activity?.runOnUiThread {
                                        Toast.makeText(
                                            requireContext(),
                                            getString(R.string.carpool_response_sent),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                        loadRideResponseState(
                                            rideId = rideId,
                                            currentUserId = currentUserId,
                                            primaryBtn = primaryBtn,
                                            secondaryBtn = secondaryBtn,
                                            allowContacts = allowContacts,
                                            passengersCard = passengersCard,
                                            passengersCounters = passengersCounters,
                                            passengersEmpty = passengersEmpty,
                                            passengersList = passengersList
                                        )
                                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                                    }
                                }.onFailure { error ->
                                    activity?.runOnUiThread {
                                        // Restores the respond button so the user can try again
                                        // after the error toast.
                                        primaryBtn.isEnabled = true
                                        Toast.makeText(
                                            requireContext(),
                                            CarpoolErrorMessage.toUserMessage(
                                                error,
                                                getString(R.string.carpool_response_send_error),
                                                getString(R.string.carpool_auth_required)
                                            ),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }.start()
                        }
                    }
                    allowContacts(false)
                }
            }
        }
    }

    /**
     * Shows the ride's other confirmed passengers to an accepted or completed passenger. Only
     * entries with a positive response id and an accepted status are listed, each drawn as a
     * read-only card with no actions and no highlight.
     */
    private fun bindPassengerParticipantsBlock(
        ride: CarpoolRideDto?,
        passengersCard: View,
        passengersCounters: TextView,
        passengersEmpty: TextView,
        passengersList: LinearLayout
    ) {
        passengersCard.visibility = View.VISIBLE
        val acceptedPassengers = ride
            ?.passengers
            .orEmpty()
            .filter {
                // The status is normalized the same way as the response statuses elsewhere, so
                // "Accepted " still matches.
                it.responseId > 0L &&
                    it.status.trim().lowercase() == RESPONSE_STATUS_ACCEPTED
            }
        // The second counter is always 0 here because this list only ever contains accepted
        // entries; for example three accepted passengers give the counters 3 and 0.
        passengersCounters.text = getString(
            R.string.carpool_passengers_counters,
            acceptedPassengers.size,
            0
        )

        // Cleared before every bind so that a rebind after a rating or cancel does not stack
        // duplicate cards.
        passengersList.removeAllViews()
        if (acceptedPassengers.isEmpty()) {
            passengersEmpty.visibility = View.VISIBLE
            return
        }
        passengersEmpty.visibility = View.GONE
        acceptedPassengers.forEach { passenger ->
            val card = layoutInflater.inflate(R.layout.item_ride_passenger_response, passengersList, false)
            val avatarView = card.findViewById<ImageView>(R.id.passengerItemAvatar)
            val nameView = card.findViewById<TextView>(R.id.passengerItemName)
            val verifiedMark = card.findViewById<ImageView>(R.id.passengerItemVerifiedMark)
            val statusView = card.findViewById<TextView>(R.id.passengerItemStatus)
            val ratingView = card.findViewById<TextView>(R.id.passengerItemRating)
            val messageView = card.findViewById<TextView>(R.id.passengerItemMessage)
            val actionsContainer = card.findViewById<View>(R.id.passengerItemActions)
            val actionsStub = card.findViewById<View>(R.id.passengerItemActionsStub)

            // Falls back to the generic passenger title when the name is null or only whitespace.
            nameView.text = passenger.name?.trim().orEmpty().ifBlank { getString(R.string.carpool_passenger_title) }
            applyVerificationMark(verifiedMark, passenger.verified == true)
            statusView.text = getString(R.string.carpool_response_accepted)
            applyStatusChip(
                statusView = statusView,
                status = RESPONSE_STATUS_ACCEPTED
            )
            ratingView.text = formatPassengerRating(passenger.ratingAvg, passenger.ratingCount)
            messageView.visibility = View.GONE
            actionsContainer.visibility = View.GONE
            // The action row is swapped for its stub, since a passenger cannot act on other
            // passengers' responses.
            actionsStub.visibility = View.VISIBLE
            applyPassengerCardVisuals(
                card = card,
                status = RESPONSE_STATUS_ACCEPTED,
                highlighted = false
            )
            Glide.with(this)
                .load(NewsApi.resolveMediaUrl(passenger.avatarUrl))
                .placeholder(R.drawable.img_avatar_placeholder)
                .error(R.drawable.img_avatar_placeholder)
                .circleCrop()
                .into(avatarView)
            passengersList.addView(card)
        }
    }

    /**
     * Opens a five-star rating sheet and posts the chosen rating with an optional comment for one
     * response id. primaryBtn is whatever button launched it: the passenger's rate-driver button
     * or a rate button on an owner's card. It is disabled during the request and relabelled on
     * success, and onSuccess runs after the sheet is dismissed.
     */
    private fun showRatingDialog(
        sessionCookie: String?,
        currentUserId: Long?,
        responseId: Long,
        primaryBtn: Button,
        onSuccess: (() -> Unit)? = null
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_carpool_rating, null)
        val stars = listOf(
            dialogView.findViewById<TextView>(R.id.ratingStar1),
            dialogView.findViewById<TextView>(R.id.ratingStar2),
            dialogView.findViewById<TextView>(R.id.ratingStar3),
            dialogView.findViewById<TextView>(R.id.ratingStar4),
            dialogView.findViewById<TextView>(R.id.ratingStar5)
        )
        val commentEditText = dialogView.findViewById<EditText>(R.id.ratingCommentInput)
        val ratingValue = dialogView.findViewById<TextView>(R.id.ratingValueLabel)
        val cancelButton = dialogView.findViewById<Button>(R.id.ratingCancelBtn)
        val sendButton = dialogView.findViewById<Button>(R.id.ratingSendBtn)

        // Zero means nothing chosen yet; a star tap sets it to that star's 1-based position.
        var selectedRating = 0
        // Fills every star whose index is below the rating; for example a rating of 3 fills
        // indexes 0, 1 and 2 and leaves 3 and 4 faded.
        fun updateStars() {
            stars.forEachIndexed { index, star ->
                val filled = index < selectedRating
                star.setTextColor(Color.parseColor(if (filled) "#F6B90A" else "#AFC0DC"))
                star.alpha = if (filled) 1f else 0.92f
            }
            ratingValue.text = if (selectedRating > 0) {
                getString(R.string.carpool_rating_value_format, selectedRating)
            } else {
                getString(R.string.carpool_rating_select_prompt)
            }
        }

        // Star index 0 maps to rating 1, so the last star (index 4) gives 5.
        stars.forEachIndexed { index, star ->
            star.setOnClickListener {
                selectedRating = index + 1
                updateStars()
            }
        }
        // The first render shows all stars empty and the selection prompt in place of a value.
        updateStars()

        val dialog = BottomSheetDialog(requireContext())
        dialog.setContentView(dialogView)
        // Clears the sheet container's background once the dialog is shown, so only the inflated
        // dialog layout's own background is visible.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
            sheet?.setBackgroundColor(Color.TRANSPARENT)
        }
        cancelButton.setOnClickListener {
            dialog.dismiss()
        }
        sendButton.setOnClickListener {
            // Sending with no star chosen only repeats the prompt; no request is made.
            if (selectedRating <= 0) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.carpool_rating_select_prompt),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            val comment = commentEditText.text?.toString()?.trim().orEmpty()
            // A blank or whitespace-only comment is sent as null rather than an empty string.
            val commentValue = comment.ifBlank { null }

            // Every control that could start a second request or change the rating is locked while
            // the request is in flight.
            cancelButton.isEnabled = false
            sendButton.isEnabled = false
            primaryBtn.isEnabled = false
            stars.forEach { it.isEnabled = false }

            Thread {
                runCatching {
                    CarpoolApi.createRideReview(
                        sessionCookie = sessionCookie,
                        responseId = responseId,
                        rating = selectedRating,
                        comment = commentValue,
                        userId = currentUserId
                    )
                }.onSuccess {
                    // The sheet is dismissed before onSuccess runs, and onSuccess then reloads
                    // whichever list or state the caller passed in.
                    activity?.runOnUiThread {
                        dialog.dismiss()
                        primaryBtn.text = getString(R.string.carpool_review_sent)
                        primaryBtn.isEnabled = false
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.carpool_review_sent),
                            Toast.LENGTH_SHORT
                        ).show()
                        onSuccess?.invoke()
                    }
                }.onFailure { error ->
                    activity?.runOnUiThread {
                        // Everything is unlocked again and the chosen rating is kept, so the user
                        // can resend without picking the stars again.
                        cancelButton.isEnabled = true
                        sendButton.isEnabled = true
                        primaryBtn.isEnabled = true
                        stars.forEach { it.isEnabled = true }
                        Toast.makeText(
                            requireContext(),
                            CarpoolErrorMessage.toUserMessage(
                                error,
                                getString(R.string.carpool_review_send_error),
                                getString(R.string.carpool_auth_required)
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()
        }

        dialog.show()
    }

    /**
     * Opens the dialer with the trimmed number prefilled; it does not place the call. A blank
     * number, or a failure to start the dialer, shows the same phone-unavailable toast.
     */
    private fun openDialer(phone: String) {
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.carpool_phone_unavailable), Toast.LENGTH_SHORT).show()
            return
        }
        // runCatching covers a device with no app able to handle ACTION_DIAL, where startActivity
        // throws.
        runCatching {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$normalizedPhone")))
        }.onFailure {
            Toast.makeText(requireContext(), getString(R.string.carpool_phone_unavailable), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the trimmed number as plain text under the clip label "phone"; a blank number only
     * shows the unavailable toast.
     */
    private fun copyPhone(phone: String) {
        val normalizedPhone = phone.trim()
        if (normalizedPhone.isBlank()) {
            Toast.makeText(requireContext(), getString(R.string.carpool_phone_unavailable), Toast.LENGTH_SHORT).show()
            return
        }
        // If the clipboard service is not returned as a ClipboardManager, nothing is copied, yet
        // the copied toast is still shown.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText("phone", normalizedPhone))
        Toast.makeText(requireContext(), getString(R.string.carpool_phone_copied), Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds "brand model" plus " • plate" when a plate exists, using the fallback only when the
     * brand or the model is blank. For example brand "B", model "M", plate "P1" gives "B M • P1";
     * brand "B" with a blank model gives the trimmed fallback whatever the plate.
     */
    private fun buildCarLabel(
        carBrand: String,
        carModel: String,
        carPlate: String,
        fallback: String
    ): String {
        val brand = carBrand.trim()
        val model = carModel.trim()
        val plate = carPlate.trim()
        return when {
            brand.isNotBlank() && model.isNotBlank() -> {
                val label = "$brand $model"
                if (plate.isBlank()) label else "$label • $plate"
            }
            else -> fallback.trim()
        }
    }

    /**
     * Used by the owner action buttons at click time, whereas the loaders read the cached cookie
     * from the repository directly.
     */
    private fun resolveSessionCookie(): String? {
        return resolveWebSessionCookie(authRepository)
    }

    /**
     * Installs the owner's two click handlers. The primary button restricts or resumes recruitment
     * depending on its tag, and the close button closes the ride and dismisses the sheet. Both
     * require a session cookie at tap time and both lock the pair of buttons while their request
     * runs.
     */
    private fun bindOwnerActionButtons(
        rideId: Long,
        currentUserId: Long,
        primaryBtn: Button,
        closeBtn: Button
    ) {
        primaryBtn.setOnClickListener {
            val sessionCookie = resolveSessionCookie()
            if (sessionCookie.isNullOrBlank()) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.carpool_auth_required),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            // The tag holds the owner action the primary button currently performs.
            val currentAction = primaryBtn.tag?.toString().orEmpty()
            // Only the restrict and resume tags lead to a request; OWNER_ACTION_NONE, or a missing
            // tag, makes the tap a no-op.
            val isRestrict = currentAction == OWNER_ACTION_RESTRICT
            val isResume = currentAction == OWNER_ACTION_RESUME
            if (!isRestrict && !isResume) {
                return@setOnClickListener
            }
            // Both buttons are locked so restrict or resume cannot overlap a close request;
            // success re-enables them through loadOwnerRideState, failure directly.
            primaryBtn.isEnabled = false
            closeBtn.isEnabled = false
            Thread {
                runCatching {
                    if (isRestrict) {
                        CarpoolApi.restrictRide(sessionCookie, rideId, currentUserId)
                    } else {
                        CarpoolApi.resumeRide(sessionCookie, rideId, currentUserId)
                    }
                }.onSuccess {
                    activity?.runOnUiThread {
                        val successText = if (isRestrict) {
                            getString(R.string.carpool_recruitment_closed)
                        } else {
                            getString(R.string.carpool_recruitment_resumed)
                        }
                        Toast.makeText(requireContext(), successText, Toast.LENGTH_SHORT).show()
                        // The buttons are recomputed from the server rather than flipped locally,
                        // so a restrict that leaves no free seats shows the no-seats state instead
                        // of resume.
                        loadOwnerRideState(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            primaryBtn = primaryBtn,
                            closeBtn = closeBtn
                        )
                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                    }
                }.onFailure { error ->
                    activity?.runOnUiThread {
                        primaryBtn.isEnabled = true
                        closeBtn.isEnabled = true
                        Toast.makeText(
                            requireContext(),
                            CarpoolErrorMessage.toUserMessage(
                                error,
                                getString(R.string.carpool_responses_action_error),
                                getString(R.string.carpool_auth_required)
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()
        }
        // Closing does not check the primary button's tag, so it is available in every state where
        // this button is shown and enabled.
        closeBtn.setOnClickListener {
            val sessionCookie = resolveSessionCookie()
            if (sessionCookie.isNullOrBlank()) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.carpool_auth_required),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            primaryBtn.isEnabled = false
            closeBtn.isEnabled = false
            Thread {
                runCatching {
                    CarpoolApi.closeRide(sessionCookie, rideId, currentUserId)
                }.onSuccess {
                    activity?.runOnUiThread {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.carpool_closed),
                            Toast.LENGTH_SHORT
                        ).show()
                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                        // After a successful close the sheet goes away, so the closed state is
                        // never bound onto these buttons here.
                        dismiss()
                    }
                }.onFailure {
                    activity?.runOnUiThread {
                        primaryBtn.isEnabled = true
                        closeBtn.isEnabled = true
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.carpool_close_ride_error),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()
        }
    }

    /**
     * Re-reads the ride and hands its restriction, status and free seats to applyOwnerActionState.
     * It is called from onViewCreated, after a restrict or resume, and through afterDecision after
     * each response decision.
     */
    private fun loadOwnerRideState(
        rideId: Long,
        currentUserId: Long,
        primaryBtn: Button,
        closeBtn: Button
    ) {
        val sessionCookie = getCachedSessionCookie()
        // Without a cookie no fetch is attempted and the default active, unrestricted state is
        // shown, which offers the stop-recruitment action.
        if (sessionCookie.isNullOrBlank()) {
            applyOwnerActionState(
                isRestricted = false,
                rideStatus = "",
                seatsFree = null,
                primaryBtn = primaryBtn,
                closeBtn = closeBtn
            )
            return
        }
        Thread {
            val rideResult = runCatching {
                CarpoolApi.fetchRideById(
                    sessionCookie = sessionCookie,
                    rideId = rideId,
                    userId = currentUserId
                )
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // A failed fetch keeps the buttons as they are.
                if (rideResult.isFailure) return@runOnUiThread
                // A ride with a null status becomes an empty string, which counts as not closed.
                applyOwnerActionState(
                    isRestricted = rideResult.getOrNull()?.isRestricted == true,
                    rideStatus = rideResult.getOrNull()?.status.orEmpty().trim().lowercase(),
                    seatsFree = rideResult.getOrNull()?.seatsFree,
                    primaryBtn = primaryBtn,
                    closeBtn = closeBtn
                )
            }
        }.start()
    }

    /**
     * Chooses the owner buttons from three inputs, in priority order: closed, then restricted,
     * then open. Closed shows a disabled label with the close button hidden. Restricted with
     * seatsFree null or at most 0 shows a disabled no-seats label; restricted with, say, 2 free
     * seats offers resume; anything else offers stop recruitment. The tag written here is what
     * bindOwnerActionButtons acts on.
     */
    private fun applyOwnerActionState(
        isRestricted: Boolean,
        rideStatus: String,
        seatsFree: Int?,
        primaryBtn: Button,
        closeBtn: Button
    ) {
        primaryBtn.visibility = View.VISIBLE
        // The close button stays visible and enabled in every state except closed.
        closeBtn.visibility = if (rideStatus == RIDE_STATUS_CLOSED) View.GONE else View.VISIBLE
        primaryBtn.isEnabled = true
        closeBtn.isEnabled = rideStatus != RIDE_STATUS_CLOSED
        applyPrimaryButtonVisuals(primaryBtn)
        applySecondaryButtonVisuals(closeBtn)
        // Returns before the close button's label is set, since that button is hidden in this
        // state.
        if (rideStatus == RIDE_STATUS_CLOSED) {
            primaryBtn.tag = OWNER_ACTION_NONE
            primaryBtn.text = getString(R.string.carpool_closed)
            primaryBtn.isEnabled = false
            return
        } else if (isRestricted) {
            // A null seat count is treated as zero seats, so resume is offered only when the count
            // is known to be positive.
            if ((seatsFree ?: 0) <= 0) {
                primaryBtn.tag = OWNER_ACTION_NONE
                primaryBtn.text = getString(R.string.carpool_no_seats)
                primaryBtn.isEnabled = false
            } else {
                primaryBtn.tag = OWNER_ACTION_RESUME
                primaryBtn.text = getString(R.string.carpool_recruitment_resume)
            }
        } else {
            primaryBtn.tag = OWNER_ACTION_RESTRICT
            primaryBtn.text = getString(R.string.carpool_recruitment_stop)
        }
        // Reset on every call, because the button may have shown other text from its earlier
        // setup.
        closeBtn.text = getString(R.string.carpool_close_ad)
    }

    /**
     * Fetches the ride only to read its ownerAnalytics. With no cookie, onLoaded gets null at once
     * on the calling thread; otherwise it runs on the UI thread and only while the fragment is
     * still added.
     */
    private fun loadOwnerAnalytics(
        rideId: Long,
        currentUserId: Long,
        onLoaded: (CarpoolRideOwnerAnalyticsDto?) -> Unit
    ) {
        val sessionCookie = getCachedSessionCookie()
        if (sessionCookie.isNullOrBlank()) {
            onLoaded(null)
            return
        }
        Thread {
            val ride = runCatching {
                CarpoolApi.fetchRideById(
                    sessionCookie = sessionCookie,
                    rideId = rideId,
                    userId = currentUserId
                )
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // A failed fetch and a ride without analytics both pass null, which
                // bindOwnerAnalytics shows as zeros.
                onLoaded(ride.getOrNull()?.ownerAnalytics)
            }
        }.start()
    }

    /**
     * Replaces the placeholder with the driver's average rating once the ride is fetched. With no
     * cookie the placeholder stays and no request is made.
     */
    private fun loadDriverRating(
        rideId: Long,
        currentUserId: Long,
        ratingView: TextView
    ) {
        val sessionCookie = getCachedSessionCookie()
        if (sessionCookie.isNullOrBlank()) {
            ratingView.text = getString(R.string.carpool_driver_rating_placeholder)
            return
        }
        Thread {
            val rideResult = runCatching {
                CarpoolApi.fetchRideById(
                    sessionCookie = sessionCookie,
                    rideId = rideId,
                    userId = currentUserId
                )
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                val ride = rideResult.getOrNull()
                // A failed fetch gives a null ride, a missing count becomes 0, and both cases fall
                // back to the placeholder text.
                ratingView.text = formatDriverRating(ride?.driverRatingAvg, ride?.driverRatingCount ?: 0)
            }
        }.start()
    }

    /**
     * Loads the owner's list of responses and their counters, then rebuilds the list through
     * bindOwnerResponsesList. A missing cookie and a failed request both end in the same empty
     * state with 0 and 0 counters. It is also the reload step after every accept, reject, complete
     * or rating done from a card.
     */
    private fun loadOwnerResponses(
        rideId: Long,
        currentUserId: Long,
        listContainer: LinearLayout,
        countersView: TextView,
        emptyView: TextView,
        highlightedResponseId: Long? = null,
        afterDecision: (() -> Unit)? = null
    ) {
        val sessionCookie = getCachedSessionCookie()
        if (sessionCookie.isNullOrBlank()) {
            listContainer.removeAllViews()
            emptyView.visibility = View.VISIBLE
            countersView.text = getString(R.string.carpool_passengers_counters, 0, 0)
            return
        }
        Thread {
            val result = runCatching {
                // A single request with the fixed arguments 100 and 0; no further requests are
                // made here.
                CarpoolApi.fetchRideResponsesForOwner(sessionCookie, rideId, currentUserId, 100, 0)
            }
            activity?.runOnUiThread {
                if (!isAdded) return@runOnUiThread
                // The counters come from the server's totals, not from the size of items, so they
                // can differ from the number of cards drawn.
                result.onSuccess { list ->
                    countersView.text = getString(
                        R.string.carpool_passengers_counters,
                        list.counters.total,
                        list.counters.pending
                    )
                    bindOwnerResponsesList(
                        items = list.items,
                        listContainer = listContainer,
                        countersView = countersView,
                        emptyView = emptyView,
                        currentUserId = currentUserId,
                        rideId = rideId,
                        highlightedResponseId = highlightedResponseId,
                        afterDecision = afterDecision
                    )
                }
                // The old cards are removed so that a failed reload never leaves out-of-date
                // action buttons on screen.
                result.onFailure {
                    listContainer.removeAllViews()
                    emptyView.visibility = View.VISIBLE
                    countersView.text = getString(R.string.carpool_passengers_counters, 0, 0)
                }
            }
        }.start()
    }

    /**
     * Rebuilds the owner's list in three sections: accepted, then pending, then every other
     * status. Each section is sorted by createdAt with the newest first and gets a header only
     * when it has items. For example statuses pending, accepted, rejected and completed give one
     * accepted card, one pending card, and two cards under the other header.
     */
    private fun bindOwnerResponsesList(
        items: List<CarpoolResponseDto>,
        listContainer: LinearLayout,
        countersView: TextView,
        emptyView: TextView,
        currentUserId: Long,
        rideId: Long,
        highlightedResponseId: Long? = null,
        afterDecision: (() -> Unit)? = null
    ) {
        // The previous cards and headers are dropped first, because this runs again on every
        // reload into the same container.
        listContainer.removeAllViews()
        if (items.isEmpty()) {
            emptyView.visibility = View.VISIBLE
            return
        }

        emptyView.visibility = View.GONE
        // Re-shows the counters in case they were hidden; the empty case returns above without
        // touching them.
        countersView.visibility = View.VISIBLE
        // Statuses are trimmed and lowercased before filtering, matching ownerStatusLabel and the
        // status checks on each card.
        val acceptedItems = items
            .filter { it.status.trim().lowercase() == RESPONSE_STATUS_ACCEPTED }
            .sortedByDescending { it.createdAt }
        val pendingItems = items
            .filter { it.status.trim().lowercase() == RESPONSE_STATUS_PENDING }
            .sortedByDescending { it.createdAt }
        // Completed, rejected, cancelled and any unknown status all land in this section.
        val otherItems = items
            .filter {
                val status = it.status.trim().lowercase()
                status != RESPONSE_STATUS_ACCEPTED && status != RESPONSE_STATUS_PENDING
            }
            .sortedByDescending { it.createdAt }

        // Adds the header and then one freshly inflated card per item; an empty section adds
        // nothing at all.
        fun appendSection(sectionTitle: String, sectionItems: List<CarpoolResponseDto>) {
            if (sectionItems.isEmpty()) return
            listContainer.addView(buildSectionHeader(sectionTitle))
            sectionItems.forEach { item ->
                val card = layoutInflater.inflate(R.layout.item_ride_passenger_response, listContainer, false)
                bindOwnerResponseCard(
                    card = card,
                    item = item,
                    rideId = rideId,
                    currentUserId = currentUserId,
                    listContainer = listContainer,
                    countersView = countersView,
                    emptyView = emptyView,
                    highlightedResponseId = highlightedResponseId,
                    afterDecision = afterDecision
                )
                listContainer.addView(card)
            }
        }

        // The order of these three calls is the order of the sections on screen.
        appendSection(getString(R.string.carpool_passengers_section_accepted), acceptedItems)
        appendSection(getString(R.string.carpool_passengers_section_pending), pendingItems)
        appendSection(getString(R.string.carpool_passengers_section_other), otherItems)
    }

    /**
     * Fills one owner-side response card and chooses its actions from the status. Pending gets
     * accept and reject, accepted gets a complete action on the accept button, and completed gets
     * a rate action on the accept button until the owner has reviewed it; every other status hides
     * the actions. Every action ends in a reload of the whole list.
     */
    private fun bindOwnerResponseCard(
        card: View,
        item: CarpoolResponseDto,
        rideId: Long,
        currentUserId: Long,
        listContainer: LinearLayout,
        countersView: TextView,
        emptyView: TextView,
        highlightedResponseId: Long? = null,
        afterDecision: (() -> Unit)? = null
    ) {
        val avatarView = card.findViewById<ImageView>(R.id.passengerItemAvatar)
        val nameView = card.findViewById<TextView>(R.id.passengerItemName)
        val passengerVerifiedMark = card.findViewById<ImageView>(R.id.passengerItemVerifiedMark)
        val statusView = card.findViewById<TextView>(R.id.passengerItemStatus)
        val ratingView = card.findViewById<TextView>(R.id.passengerItemRating)
        val messageView = card.findViewById<TextView>(R.id.passengerItemMessage)
        val actionsView = card.findViewById<View>(R.id.passengerItemActions)
        val actionsStub = card.findViewById<View>(R.id.passengerItemActionsStub)
        val acceptBtn = card.findViewById<Button>(R.id.passengerItemAcceptBtn)
        val rejectBtn = card.findViewById<Button>(R.id.passengerItemRejectBtn)

        nameView.text = item.passenger.name?.trim().orEmpty().ifBlank { getString(R.string.carpool_passenger_title) }
        applyVerificationMark(passengerVerifiedMark, item.passenger.verified == true)
        statusView.text = ownerStatusLabel(item.status)
        applyStatusChip(statusView, item.status)
        ratingView.text = formatPassengerRating(item.passenger.ratingAvg, item.passenger.ratingCount)
        Glide.with(this)
            .load(NewsApi.resolveMediaUrl(item.passenger.avatarUrl))
            .placeholder(R.drawable.img_avatar_placeholder)
            .error(R.drawable.img_avatar_placeholder)
            .circleCrop()
            .into(avatarView)

        // A message that is blank or the literal text "null" hides the message line.
        val normalizedMessage = normalizeResponseMessage(item.message)
        if (normalizedMessage.isBlank()) {
            messageView.visibility = View.GONE
        } else {
            messageView.visibility = View.VISIBLE
            messageView.text = normalizedMessage
        }

        val normalizedStatus = item.status.trim().lowercase()
        val isPending = normalizedStatus == RESPONSE_STATUS_PENDING
        val isAccepted = normalizedStatus == RESPONSE_STATUS_ACCEPTED
        val isCompleted = normalizedStatus == RESPONSE_STATUS_COMPLETED
        // A review with a null author counts as author 0, which never matches the owner, whose id
        // is always positive here.
        val ownerAlreadyReviewed = item.reviews.any { (it.authorId ?: 0L) == currentUserId }

        // Both buttons are locked on the first tap so only one decision is sent; the reload then
        // replaces this card entirely.
        if (isPending) {
            actionsView.visibility = View.VISIBLE
            actionsStub.visibility = View.GONE
            acceptBtn.isEnabled = true
            rejectBtn.isEnabled = true
            acceptBtn.text = getString(R.string.carpool_responses_accept)
            rejectBtn.text = getString(R.string.carpool_responses_reject)
            rejectBtn.visibility = View.VISIBLE
            // The decision strings "accept" and "reject" are sent to decideRideResponse as they
            // are written here.
            acceptBtn.setOnClickListener {
                acceptBtn.isEnabled = false
                rejectBtn.isEnabled = false
                executeOwnerResponseDecision(
                    responseId = item.id,
                    decision = "accept",
                    rideId = rideId,
                    currentUserId = currentUserId,
                    listContainer = listContainer,
                    countersView = countersView,
                    emptyView = emptyView,
                    afterDecision = afterDecision
                )
            }
            rejectBtn.setOnClickListener {
                acceptBtn.isEnabled = false
                rejectBtn.isEnabled = false
                executeOwnerResponseDecision(
                    responseId = item.id,
                    decision = "reject",
                    rideId = rideId,
                    currentUserId = currentUserId,
                    listContainer = listContainer,
                    countersView = countersView,
                    emptyView = emptyView,
                    afterDecision = afterDecision
                )
            }
        } else if (isAccepted) {
            // The accept button is reused as the complete action and the reject button is hidden,
            // so only one action is shown.
            actionsView.visibility = View.VISIBLE
            actionsStub.visibility = View.GONE
            acceptBtn.isEnabled = true
            acceptBtn.text = getString(R.string.carpool_responses_complete)
            rejectBtn.visibility = View.GONE
            acceptBtn.setOnClickListener {
                acceptBtn.isEnabled = false
                executeOwnerResponseComplete(
                    responseId = item.id,
                    rideId = rideId,
                    currentUserId = currentUserId,
                    listContainer = listContainer,
                    countersView = countersView,
                    emptyView = emptyView,
                    afterDecision = afterDecision
                )
            }
            // Cleared so that the hidden reject button carries no handler in this state.
            rejectBtn.setOnClickListener(null)
        } else if (isCompleted && !ownerAlreadyReviewed) {
            // Shown only until the owner's own review appears in item.reviews; after a successful
            // rating the reload redraws the card without this button.
            actionsView.visibility = View.VISIBLE
            actionsStub.visibility = View.GONE
            acceptBtn.isEnabled = true
            acceptBtn.text = getString(R.string.carpool_responses_rate)
            rejectBtn.visibility = View.GONE
            acceptBtn.setOnClickListener {
                // The cookie is read at tap time, and this card's accept button is passed as the
                // button to lock and relabel.
                showRatingDialog(
                    sessionCookie = getCachedSessionCookie(),
                    currentUserId = currentUserId,
                    responseId = item.id,
                    primaryBtn = acceptBtn,
                    onSuccess = {
                        loadOwnerResponses(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            listContainer = listContainer,
                            countersView = countersView,
                            emptyView = emptyView,
                            afterDecision = afterDecision
                        )
                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                    }
                )
            }
            rejectBtn.setOnClickListener(null)
        } else {
            // No actions: the action row and both handlers are removed.
            actionsView.visibility = View.GONE
            actionsStub.visibility = if (isAccepted) View.VISIBLE else View.GONE
            acceptBtn.setOnClickListener(null)
            rejectBtn.setOnClickListener(null)
            rejectBtn.visibility = View.VISIBLE
        }

        // Highlights only the card whose id matches the response passed in from arguments; reloads
        // after an action pass no highlighted id, so the highlight is not drawn again.
        val highlighted = highlightedResponseId != null && highlightedResponseId == item.id
        applyPassengerCardVisuals(
            card = card,
            status = item.status,
            highlighted = highlighted
        )
    }

    /**
     * A small bold label built in code for each non-empty section of the owner's list.
     */
    private fun buildSectionHeader(title: String): TextView {
        return TextView(requireContext()).apply {
            text = title
            setTextColor(Color.parseColor("#344054"))
            textSize = 12f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            // These padding values are raw pixels, not dp.
            setPadding(2, 8, 2, 6)
        }
    }

    /**
     * Sends the owner's accept or reject decision for one response. Success and failure both
     * reload the list, which also re-enables the actions, and both run afterDecision so the owner
     * buttons follow any change in seats; only success shows the done toast and asks the activity
     * to reload its feed.
     */
    private fun executeOwnerResponseDecision(
        responseId: Long,
        decision: String,
        rideId: Long,
        currentUserId: Long,
        listContainer: LinearLayout,
        countersView: TextView?,
        emptyView: TextView,
        afterDecision: (() -> Unit)? = null
    ) {
        val sessionCookie = getCachedSessionCookie()
        Thread {
            runCatching {
                CarpoolApi.decideRideResponse(
                    sessionCookie = sessionCookie,
                    responseId = responseId,
                    decision = decision,
                    userId = currentUserId
                )
            }.onSuccess {
                activity?.runOnUiThread {
                    // Any decision other than "accept" is reported with the rejected text.
                    val doneText = if (decision == "accept") {
                        getString(R.string.carpool_response_accepted)
                    } else {
                        getString(R.string.carpool_response_rejected)
                    }
                    Toast.makeText(requireContext(), doneText, Toast.LENGTH_SHORT).show()
                    // Every caller in this class passes a non-null countersView, so the reload
                    // runs after every decision.
                    if (countersView != null) {
                        loadOwnerResponses(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            listContainer = listContainer,
                            countersView = countersView,
                            emptyView = emptyView,
                            afterDecision = afterDecision
                        )
                        // Runs right after the reload is started, not after it finishes; the two
                        // fetches proceed in parallel.
                        afterDecision?.invoke()
                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                    }
                }
            }.onFailure { error ->
                activity?.runOnUiThread {
                    Toast.makeText(
                        requireContext(),
                        CarpoolErrorMessage.toUserMessage(
                            error,
                            getString(R.string.carpool_responses_action_error),
                            getString(R.string.carpool_auth_required)
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    // The list is rebuilt on failure too, so the locked buttons on the tapped card
                    // come back from fresh server data.
                    if (countersView != null) {
                        loadOwnerResponses(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            listContainer = listContainer,
                            countersView = countersView,
                            emptyView = emptyView,
                            afterDecision = afterDecision
                        )
                        afterDecision?.invoke()
                    }
                }
            }
        }.start()
    }

    /**
     * Marks an accepted response as completed. It reloads and refreshes in the same way as
     * executeOwnerResponseDecision, so the card can move into the other section with a rate
     * action.
     */
    private fun executeOwnerResponseComplete(
        responseId: Long,
        rideId: Long,
        currentUserId: Long,
        listContainer: LinearLayout,
        countersView: TextView?,
        emptyView: TextView,
        afterDecision: (() -> Unit)? = null
    ) {
        val sessionCookie = getCachedSessionCookie()
        Thread {
            runCatching {
                CarpoolApi.completeRideResponse(
                    sessionCookie = sessionCookie,
                    responseId = responseId,
                    userId = currentUserId
                )
            }.onSuccess {
                activity?.runOnUiThread {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.carpool_responses_status_completed),
                        Toast.LENGTH_SHORT
                    ).show()
                    // On success the completed response reappears in the other section, with a
                    // rate action while the owner has not reviewed it.
                    if (countersView != null) {
                        loadOwnerResponses(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            listContainer = listContainer,
                            countersView = countersView,
                            emptyView = emptyView,
                            afterDecision = afterDecision
                        )
                        afterDecision?.invoke()
                        (activity as? CarpoolActivity)?.reloadFeedFromChild()
                    }
                }
            }.onFailure { error ->
                activity?.runOnUiThread {
                    Toast.makeText(
                        requireContext(),
                        CarpoolErrorMessage.toUserMessage(
                            error,
                            getString(R.string.carpool_responses_action_error),
                            getString(R.string.carpool_auth_required)
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                    if (countersView != null) {
                        loadOwnerResponses(
                            rideId = rideId,
                            currentUserId = currentUserId,
                            listContainer = listContainer,
                            countersView = countersView,
                            emptyView = emptyView,
                            afterDecision = afterDecision
                        )
                        afterDecision?.invoke()
                    }
                }
            }
        }.start()
    }

    /**
     * Writes the four view counters, treating a null analytics object or a null field as 0.
     */
    private fun bindOwnerAnalytics(
        analytics: CarpoolRideOwnerAnalyticsDto?,
        pushTotalView: TextView,
        pushUniqueView: TextView,
        listTotalView: TextView,
        listUniqueView: TextView
    ) {
        pushTotalView.text = (analytics?.pushTotalViews ?: 0).toString()
        pushUniqueView.text = (analytics?.pushUniqueViews ?: 0).toString()
        listTotalView.text = (analytics?.listTotalViews ?: 0).toString()
        listUniqueView.text = (analytics?.listUniqueViews ?: 0).toString()
    }

    /**
     * Returns the stored web session cookie trimmed, or null when it is missing or blank, so
     * callers only need an isNullOrBlank or null check.
     */
    private fun getCachedSessionCookie(): String? {
        return authRepository.getWebSessionCookie()?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Unknown statuses are shown as the raw server text, untrimmed, instead of a localized label.
     */
    private fun ownerStatusLabel(status: String): String {
        return when (status.trim().lowercase()) {
            RESPONSE_STATUS_ACCEPTED -> getString(R.string.carpool_response_accepted)
            RESPONSE_STATUS_COMPLETED -> getString(R.string.carpool_responses_status_completed)
            RESPONSE_STATUS_REJECTED -> getString(R.string.carpool_response_rejected)
            RESPONSE_STATUS_CANCELLED -> getString(R.string.carpool_response_cancelled_state)
            RESPONSE_STATUS_PENDING -> getString(R.string.carpool_response_pending)
            else -> status
        }
    }

    /**
     * Text colour for the status chip; rejected and cancelled share a colour, and any other status
     * gets the neutral default.
     */
    private fun ownerStatusColor(status: String): Int {
        return when (status.trim().lowercase()) {
            RESPONSE_STATUS_ACCEPTED -> Color.parseColor("#067647")
            RESPONSE_STATUS_COMPLETED -> Color.parseColor("#175CD3")
            RESPONSE_STATUS_REJECTED -> Color.parseColor("#B42318")
            RESPONSE_STATUS_CANCELLED -> Color.parseColor("#B42318")
            RESPONSE_STATUS_PENDING -> Color.parseColor("#B54708")
            else -> Color.parseColor("#475467")
        }
    }

    /**
     * The chip background follows the same grouping as the text colour, with the idle drawable for
     * unknown statuses.
     */
    private fun ownerStatusBackground(status: String): Int {
        return when (status.trim().lowercase()) {
            RESPONSE_STATUS_ACCEPTED -> R.drawable.bg_passenger_status_chip_accepted
            RESPONSE_STATUS_COMPLETED -> R.drawable.bg_passenger_status_chip_completed
            RESPONSE_STATUS_REJECTED -> R.drawable.bg_passenger_status_chip_rejected
            RESPONSE_STATUS_CANCELLED -> R.drawable.bg_passenger_status_chip_rejected
            RESPONSE_STATUS_PENDING -> R.drawable.bg_passenger_status_chip_pending
            else -> R.drawable.bg_passenger_status_chip_idle
        }
    }

    /**
     * Combines the colour and background lookups so a chip's text and background always come from
     * the same status.
     */
    private fun applyStatusChip(statusView: TextView, status: String) {
        statusView.setTextColor(ownerStatusColor(status))
        statusView.setBackgroundResource(ownerStatusBackground(status))
    }

    /**
     * The collapsed flag lives in this call's closure, so each call keeps its own state and starts
     * from collapsedInitially.
     */
    private fun configureOwnerStatsCollapsible(
        headerView: View,
        contentView: View,
        toggleView: TextView,
        collapsedInitially: Boolean
    ) {
        // The toggle shows the right-pointing glyph when collapsed and the down-pointing one when
        // expanded.
        var isCollapsed = collapsedInitially
        fun renderCollapsedState() {
            contentView.visibility = if (isCollapsed) View.GONE else View.VISIBLE
            toggleView.text = if (isCollapsed) "▸" else "▾"
        }

        renderCollapsedState()
        headerView.setOnClickListener {
            isCollapsed = !isCollapsed
            renderCollapsedState()
        }
    }

    /**
     * Each moveToBottom appends to the end, so after all five calls the column ends with
     * passengers, stats, footer, primary button, secondary button, in that order.
     */
    private fun reorderOwnerBottomBlocks(
        container: LinearLayout,
        passengersCard: View,
        ownerStatsCard: View,
        footerText: View,
        primaryBtn: View,
        secondaryBtn: View
    ) {
        moveToBottom(container, passengersCard)
        moveToBottom(container, ownerStatsCard)
        moveToBottom(container, footerText)
        moveToBottom(container, primaryBtn)
        moveToBottom(container, secondaryBtn)
    }

    /**
     * Removes both cards first, so the anchor counts only the remaining children, then inserts the
     * driver card and the route card right after it. For example with five children left, the
     * driver card goes to index 2 and the route card to 3; with only one child left, they go to 1
     * and 2.
     */
    private fun reorderHeaderBlocks(
        container: LinearLayout,
        driverCard: View,
        routeCard: View
    ) {
        container.removeView(driverCard)
        container.removeView(routeCard)
        // Clamped so that a container with fewer than two remaining children never gets an
        // out-of-range insert index.
        val anchorIndex = minOf(2, container.childCount)
        container.addView(driverCard, anchorIndex)
        container.addView(routeCard, minOf(anchorIndex + 1, container.childCount))
    }

    /**
     * Removing before adding is required because a view that still has a parent cannot be added
     * again.
     */
    private fun moveToBottom(container: LinearLayout, view: View) {
        container.removeView(view)
        container.addView(view)
    }

    /**
     * Styles a response card's fill and border from its status, or with the highlight colours when
     * highlighted.
     */
    private fun applyPassengerCardVisuals(
        card: View,
        status: String,
        highlighted: Boolean
    ) {
        // Does nothing unless the card's root view is a MaterialCardView.
        val materialCard = card as? MaterialCardView ?: return
        // The highlight branch returns before the stroke width is set, so a highlighted card keeps
        // the stroke width from its layout.
        if (highlighted) {
            materialCard.setCardBackgroundColor(Color.parseColor("#FFF7ED"))
            materialCard.strokeColor = Color.parseColor("#FDBA74")
            return
        }

        // The stroke colour follows the status chip's grouping: rejected and cancelled match, and
        // unknown statuses get the default.
        materialCard.setCardBackgroundColor(Color.WHITE)
        val color = when (status.trim().lowercase()) {
            RESPONSE_STATUS_ACCEPTED -> Color.parseColor("#ABEFC6")
            RESPONSE_STATUS_COMPLETED -> Color.parseColor("#C7D7FE")
            RESPONSE_STATUS_REJECTED -> Color.parseColor("#FECDCA")
            RESPONSE_STATUS_CANCELLED -> Color.parseColor("#FECDCA")
            RESPONSE_STATUS_PENDING -> Color.parseColor("#F6D48F")
            else -> Color.parseColor("#D0D5DD")
        }
        materialCard.strokeColor = color
        materialCard.strokeWidth = dpToPx(1)
    }

    /**
     * Swaps between a tinted check icon and a tinted cross icon; the mark is never hidden.
     */
    private fun applyVerificationMark(markView: ImageView, isVerified: Boolean) {
        if (isVerified) {
            markView.setImageResource(R.drawable.ic_carpool_option_check_14)
            markView.setColorFilter(Color.parseColor("#16A34A"))
            markView.alpha = 1f
        } else {
            markView.setImageResource(R.drawable.baseline_close_24)
            markView.setColorFilter(Color.parseColor("#D92D20"))
            markView.alpha = 0.9f
        }
    }

    /**
     * Asks for an optional message before responding to a ride. The positive button passes the
     * trimmed text, or null when blank, while cancelling closes the dialog without calling
     * onSubmit.
     */
    private fun showRespondMessageDialog(onSubmit: (String?) -> Unit) {
        val input = EditText(requireContext()).apply {
            hint = getString(R.string.carpool_response_message_hint)
            setTextColor(Color.parseColor("#111827"))
            setHintTextColor(Color.parseColor("#9CA3AF"))
            setPadding(40, 28, 40, 28)
            maxLines = 4
        }
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.carpool_response_message_prompt))
            .setView(input)
            .setPositiveButton(getString(R.string.carpool_response_send)) { _, _ ->
                onSubmit(input.text?.toString()?.trim().orEmpty().ifBlank { null })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Returns "" for null, blank, or the literal text "null" in any case (for example "NULL"), and
     * otherwise the trimmed message.
     */
    private fun normalizeResponseMessage(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return ""
        if (value.equals("null", ignoreCase = true)) return ""
        return value
    }

    /**
     * A rating is shown only when the average is finite and above 0 and at least three ratings
     * exist. For example an average of 4.5 with a count of 2 gives the placeholder, and the same
     * average with a count of 3 gives the formatted text. A negative count is treated as 0.
     */
    private fun formatPassengerRating(ratingAvg: Double?, ratingCount: Int): String {
        val safeRatingCount = ratingCount.coerceAtLeast(0)
        val hasValidRating = ratingAvg?.isFinite() == true && (ratingAvg ?: 0.0) > 0.0
        return if (!hasValidRating || safeRatingCount < 3) {
            getString(R.string.carpool_passenger_rating_placeholder)
        } else {
            getString(R.string.carpool_passenger_rating_format, ratingAvg, safeRatingCount)
        }
    }

    /**
     * Uses the same validity rule and three-rating minimum as the passenger rating, but the format
     * is filled with the average alone, without the count.
     */
    private fun formatDriverRating(ratingAvg: Double?, ratingCount: Int): String {
        val safeRatingCount = ratingCount.coerceAtLeast(0)
        val hasValidRating = ratingAvg?.isFinite() == true && (ratingAvg ?: 0.0) > 0.0
        return if (!hasValidRating || safeRatingCount < 3) {
            getString(R.string.carpool_driver_rating_placeholder)
        } else {
            getString(R.string.carpool_driver_rating_format, ratingAvg)
        }
    }

    /**
     * Never returns below 1, so a one-dp stroke stays visible even on a low-density screen; for
     * example a density of 2.75 turns 1 dp into 2 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt().coerceAtLeast(1)

    /**
     * Clearing the tint list lets the background drawable show without tinting, and the alpha is
     * reset in case a previous state had faded the button.
     */
    private fun applyPrimaryButtonVisuals(button: Button) {
        button.setBackgroundResource(R.drawable.bg_primary_button_18)
        button.backgroundTintList = null
        button.setTextColor(Color.WHITE)
        button.alpha = 1f
    }

    /**
     * The secondary style is applied again on each rebind because the same buttons switch between
     * roles.
     */
    private fun applySecondaryButtonVisuals(button: Button) {
        button.setBackgroundResource(R.drawable.bg_secondary_button)
        button.backgroundTintList = null
        button.setTextColor(Color.parseColor("#4B5563"))
        button.alpha = 1f
    }

    /**
     * Formats the departure as a day.month.year date in the Europe/Moscow zone. A value with an
     * offset is converted to that zone first, so a late-evening UTC time can show the following
     * day. A value without an offset is taken as Moscow local time, and a value neither parser
     * accepts is returned unchanged.
     */
    private fun formatDepartureDateLabel(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return "-"

        val formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
        val moscowZone = ZoneId.of("Europe/Moscow")

        return runCatching {
            OffsetDateTime.parse(value).atZoneSameInstant(moscowZone).format(formatter)
        }.recoverCatching {
            // Tried only after offset parsing has failed.
            LocalDateTime.parse(value).atZone(moscowZone).format(formatter)
        }.getOrElse { value }
    }

    /**
     * Argument keys shared by newInstance and onViewCreated, the lowercase status values the
     * server responses are compared against after normalizing, and the action tags stored on the
     * owner's primary button.
     */
    companion object {
        private const val ARG_RIDE_ID = "ride_id"
        private const val ARG_DRIVER_ID = "driver_id"
        private const val ARG_ROUTE_FROM = "route_from"
        private const val ARG_ROUTE_TO = "route_to"
        private const val ARG_TIME_LABEL = "time_label"
        private const val ARG_DEPART_AT = "depart_at"
        private const val ARG_SEATS_LABEL = "seats_label"
        private const val ARG_SEATS_FREE = "seats_free"
        private const val ARG_DRIVER_NAME = "driver_name"
        private const val ARG_DRIVER_AVATAR_URL = "driver_avatar_url"
        private const val ARG_CAR_BRAND = "car_brand"
        private const val ARG_CAR_MODEL = "car_model"
        private const val ARG_CAR_MODEL_V2 = "car_model_v2"
        private const val ARG_CAR_PLATE = "car_plate"
        private const val ARG_DRIVER_VERIFIED = "driver_verified"
        private const val ARG_PHONE = "phone"
        private const val ARG_COMMENT = "comment"
        private const val ARG_OPEN_SOURCE = "open_source"
        private const val ARG_HIGHLIGHT_RESPONSE_ID = "highlight_response_id"
        private const val ARG_AUTO_OPEN_RATE_DRIVER = "auto_open_rate_driver"
        private const val ARG_IS_RESTRICTED = "is_restricted"
        private const val ARG_RIDE_STATUS = "ride_status"
        /**
         * Every comparison in this class trims and lowercases the incoming status before matching
         * it against these values.
         */
        private const val RIDE_STATUS_CLOSED = "closed"
        private const val RESPONSE_STATUS_PENDING = "pending"
        private const val RESPONSE_STATUS_ACCEPTED = "accepted"
        private const val RESPONSE_STATUS_COMPLETED = "completed"
        private const val RESPONSE_STATUS_REJECTED = "rejected"
        private const val RESPONSE_STATUS_CANCELLED = "cancelled"
        /**
         * Stored in the primary button's tag by applyOwnerActionState and read back by its click
         * handler.
         */
        private const val OWNER_ACTION_RESTRICT = "restrict"
        private const val OWNER_ACTION_RESUME = "resume"
        private const val OWNER_ACTION_NONE = "none"

        /**
         * The only way the arguments bundle gets written, so every key read in onViewCreated comes
         * from here. Ids, the seat count, the verification flag and the highlight id are left out
         * of the bundle when they are null or (for ids) not positive, which the reading side turns
         * back into null or false.
         */
        fun newInstance(
            rideId: Long?,
            driverId: Long?,
            routeFrom: String,
            routeTo: String,
            timeLabel: String,
            departAtRaw: String,
            seatsLabel: String,
            seatsFree: Int? = null,
            driverName: String,
            driverAvatarUrl: String?,
            carBrand: String?,
            carModel: String?,
            carPlate: String?,
            driverVerified: Boolean?,
            comment: String,
            phone: String,
            openSource: String,
            isRestricted: Boolean = false,
            rideStatus: String = "active",
            highlightedResponseId: Long? = null,
            autoOpenRateDriver: Boolean = false
        ): RideDetailsBottomSheet {
            return RideDetailsBottomSheet().apply {
                arguments = Bundle().apply {
                    // A null or non-positive id is not stored, so onViewCreated reads 0 and maps
                    // it to null.
                    if ((rideId ?: 0L) > 0L) {
                        putLong(ARG_RIDE_ID, rideId ?: 0L)
                    }
                    if ((driverId ?: 0L) > 0L) {
                        putLong(ARG_DRIVER_ID, driverId ?: 0L)
                    }
                    putString(ARG_ROUTE_FROM, routeFrom)
                    putString(ARG_ROUTE_TO, routeTo)
                    putString(ARG_TIME_LABEL, timeLabel)
                    putString(ARG_DEPART_AT, departAtRaw)
                    putString(ARG_SEATS_LABEL, seatsLabel)
                    // A negative seat count is stored as 0; a null count stores nothing, which
                    // onViewCreated reads as unknown.
                    seatsFree?.let { putInt(ARG_SEATS_FREE, it.coerceAtLeast(0)) }
                    putString(ARG_DRIVER_NAME, driverName)
                    putString(ARG_DRIVER_AVATAR_URL, driverAvatarUrl)
                    putString(ARG_CAR_BRAND, carBrand)
                    // The model parameter is stored under the V2 key, and it is this value that
                    // buildCarLabel pairs with the brand.
                    putString(ARG_CAR_MODEL_V2, carModel)
                    putString(ARG_CAR_PLATE, carPlate)
                    // Written only for a non-null flag, so an unknown verification state shows the
                    // not-verified mark.
                    driverVerified?.let { putBoolean(ARG_DRIVER_VERIFIED, it) }
                    // The fallback car label: brand and model joined by a space, skipping nulls.
                    // For example brand "B" with a null model stores "B"; with both null it stores
                    // an empty string.
                    putString(
                        ARG_CAR_MODEL,
                        listOfNotNull(carBrand, carModel).joinToString(" ").trim()
                    )
                    putString(ARG_COMMENT, comment)
                    putString(ARG_PHONE, phone)
                    // Stored normalized, and normalized again on reading, so "Push " is tracked as
                    // "push".
                    putString(ARG_OPEN_SOURCE, openSource.trim().lowercase())
                    putBoolean(ARG_IS_RESTRICTED, isRestricted)
                    // Lowercased here so the comparison with RIDE_STATUS_CLOSED in
                    // applyOwnerActionState matches regardless of the caller's casing.
                    putString(ARG_RIDE_STATUS, rideStatus.trim().lowercase())
                    if ((highlightedResponseId ?: 0L) > 0L) {
                        putLong(ARG_HIGHLIGHT_RESPONSE_ID, highlightedResponseId ?: 0L)
                    }
                    putBoolean(ARG_AUTO_OPEN_RATE_DRIVER, autoOpenRateDriver)
                }
            }
        }
    }
}
