/*
 * Shows a carpool request's details in a bottom sheet and lets the passenger who posted it close
 * it. newInstance packs ids and labels into the fragment arguments, and onViewCreated reads them
 * back into the text views. The close button appears only when the passenger id matches the
 * signed-in profile id. Pressing it sends CarpoolApi.closeRequest on a background thread with the
 * session cookie, then posts the outcome to the UI thread. On success it asks a CarpoolActivity
 * host to reload its feed and dismisses the sheet.
 */
package com.selnenix.vl

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selnenix.vl.auth.AuthRepository
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolApi

class RequestDetailsBottomSheet : BottomSheetDialogFragment() {
    /**
     * Created on first use rather than at construction, because requireContext throws until the
     * fragment is attached.
     */
    private val authRepository: AuthRepository by lazy { AuthRepositoryImpl(requireContext().applicationContext) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.sheet_request_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fromCity = arguments?.getString(ARG_ROUTE_FROM).orEmpty()
        val toCity = arguments?.getString(ARG_ROUTE_TO).orEmpty()
        val timeLabel = arguments?.getString(ARG_TIME_LABEL).orEmpty()
        val seatsLabel = arguments?.getString(ARG_SEATS_LABEL).orEmpty()
        // getLong yields the 0 default when newInstance left the key out, and takeIf turns 0 into
        // null; a null or -5 request id both end up null here.
        val requestId = arguments?.getLong(ARG_REQUEST_ID, 0L)?.takeIf { it > 0L }
        val passengerId = arguments?.getLong(ARG_PASSENGER_ID, 0L)?.takeIf { it > 0L }
        val passengerName = arguments?.getString(ARG_PASSENGER_NAME).orEmpty()
        // The same positivity rule applies to the signed-in profile, so a profile id of 0 never
        // counts as the owner.
        val currentUserId = authRepository.getCurrentProfile()?.id?.takeIf { it > 0L }

        view.findViewById<TextView>(R.id.requestDetailsRoute).text = getString(R.string.carpool_route_format, fromCity, toCity)
        view.findViewById<TextView>(R.id.requestDetailsTimeChip).text = timeLabel
        view.findViewById<TextView>(R.id.requestDetailsSeatsChip).text = seatsLabel
        view.findViewById<TextView>(R.id.requestDetailsPassengerName).text = passengerName

        view.findViewById<View>(R.id.requestDetailsClose).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.requestDetailsPrimaryBtn).setOnClickListener {
            // Ride creation opens as a new activity, and the sheet then closes itself.
            startActivity(Intent(requireContext(), CreateRideActivity::class.java))
            dismiss()
        }
        view.findViewById<View>(R.id.requestDetailsSecondaryBtn).setOnClickListener {
            // This action only shows a toast; nothing is sent.
            Toast.makeText(requireContext(), getString(R.string.carpool_action_contact_soon), Toast.LENGTH_SHORT).show()
        }
        val closeOwnBtn = view.findViewById<View>(R.id.requestDetailsCloseOwnBtn)
        // Only the passenger who posted the request may close it.
        val isOwnRequest = requestId != null && passengerId != null && currentUserId != null && passengerId == currentUserId
        // GONE removes the button from the layout, and the click listener is attached only in the
        // owner case.
        closeOwnBtn.visibility = if (isOwnRequest) View.VISIBLE else View.GONE
        if (isOwnRequest) {
            closeOwnBtn.setOnClickListener {
                // The cookie is read at click time, so a sign-in or sign-out after the sheet
                // opened is taken into account.
                val session = resolveSessionCookie()
                val okRequestId = requestId
                // A blank session and a missing request id get the same auth-required toast, and
                // no request is sent.
                if (session.isNullOrBlank() || okRequestId == null) {
                    Toast.makeText(requireContext(), getString(R.string.carpool_auth_required), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The button is disabled before the call starts so repeated taps send no second
                // close, and it is enabled again only on failure.
                closeOwnBtn.isEnabled = false
                // The network call runs off the main thread, and runCatching turns any thrown
                // exception into the failure branch instead of ending the thread.
                Thread {
                    val result = runCatching { CarpoolApi.closeRequest(session, okRequestId, currentUserId) }
                    result.onSuccess {
                        // activity?. skips the UI update when the fragment is no longer attached
                        // to an activity; the toast and dismiss run on the UI thread.
                        activity?.runOnUiThread {
                            Toast.makeText(requireContext(), getString(R.string.carpool_closed), Toast.LENGTH_SHORT).show()
                            (activity as? CarpoolActivity)?.reloadFeedFromChild()
                            dismiss()
                        }
                    }.onFailure {
                        activity?.runOnUiThread {
                            closeOwnBtn.isEnabled = true
                            Toast.makeText(requireContext(), getString(R.string.carpool_close_request_error), Toast.LENGTH_SHORT).show()
                        }
                    }
                }.start()
            }
        }
    }

    /**
     * The click handler treats a null and a blank result alike as signed out.
     */
    private fun resolveSessionCookie(): String? = resolveWebSessionCookie(authRepository)

    companion object {
        private const val ARG_REQUEST_ID = "request_id"
        private const val ARG_PASSENGER_ID = "passenger_id"
        private const val ARG_ROUTE_FROM = "route_from"
        private const val ARG_ROUTE_TO = "route_to"
        private const val ARG_TIME_LABEL = "time_label"
        private const val ARG_SEATS_LABEL = "seats_label"
        private const val ARG_PASSENGER_NAME = "passenger_name"

        fun newInstance(
            requestId: Long?,
            passengerId: Long?,
            routeFrom: String,
            routeTo: String,
            timeLabel: String,
            seatsLabel: String,
            passengerName: String
        ): RequestDetailsBottomSheet {
            val sheet = RequestDetailsBottomSheet()
            sheet.arguments = Bundle().apply {
                // Null, zero and negative ids are left out of the bundle, so onViewCreated reads
                // them back as null.
                if ((requestId ?: 0L) > 0L) putLong(ARG_REQUEST_ID, requestId ?: 0L)
                if ((passengerId ?: 0L) > 0L) putLong(ARG_PASSENGER_ID, passengerId ?: 0L)
                putString(ARG_ROUTE_FROM, routeFrom)
                putString(ARG_ROUTE_TO, routeTo)
                putString(ARG_TIME_LABEL, timeLabel)
                putString(ARG_SEATS_LABEL, seatsLabel)
                putString(ARG_PASSENGER_NAME, passengerName)
            }
            return sheet
        }
    }
}
