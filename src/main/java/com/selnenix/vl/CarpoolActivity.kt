/*
 * Runs the carpool section of the app on a forced Russian locale. On creation it reads the last
 * section and feed tab from shared preferences and parses the launch intent's extras into
 * normalized IntentArgs. It passes both to CarpoolFeedViewModel.init, then builds a Compose
 * NavHost whose start route comes from the destination extra. Later intents and each resume go
 * through vm.onResume, and onResume writes the current section and tab back to preferences.
 * Creating a ride from the feed first checks the stored profile's driverVerified flag; unverified
 * users get a dialog offering the Verification route.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.core.content.edit
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.carpool.CarpoolRoute
import com.selnenix.vl.carpool.carpoolGraph
import com.selnenix.vl.carpool.feed.CarpoolFeedViewModel
import com.selnenix.vl.carpool.feed.components.CarpoolFeedScreen
import java.util.Locale

class CarpoolActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_OPEN_SECTION = "extra_open_section" // feed|responses|my
        const val EXTRA_OPEN_RESPONSES_TAB = "extra_open_responses_tab" // incoming|outgoing
        const val EXTRA_OPEN_RIDE_ID = "extra_open_ride_id" // Long
        const val EXTRA_OPEN_RESPONSE_ID = "extra_open_response_id" // Long
        const val EXTRA_OPEN_SOURCE = "extra_open_source" // push
        const val EXTRA_OPEN_ACTION = "extra_open_action"

        const val EXTRA_OPEN_DESTINATION = "extra_open_destination" // moderation | verification

        const val DEST_MODERATION = "moderation"
        const val DEST_VERIFICATION = "verification"

        /**
         * These preferences hold the section index (0..2) and feed tab index (0..1). onCreate
         * reads them and onResume writes them.
         */
        private const val PREFS = "carpool_prefs"
        private const val PREF_SECTION = "section"
        private const val PREF_FEED_TAB = "feed_tab"
    }

    private val vm: CarpoolFeedViewModel by viewModels()

    /**
     * This stays null until setContent's composition first runs. Navigation calls use safe calls,
     * so any call made before then does nothing.
     */
    private var navController: NavHostController? = null
    private val authRepository: AuthRepositoryImpl by lazy {
        AuthRepositoryImpl(applicationContext)
    }

    /**
     * Holds the intent extras after normalization. A null field means the intent named no valid
     * value, and source is always "push" or "list".
     */
    private data class IntentArgs(
        val forcedSection: Int?,
        val forcedResponsesTab: Int?,
        val rideId: Long?,
        val responseId: Long?,
        val source: String,
        val action: String,
    )

    /**
     * The ru-RU locale is applied before the base context attaches, so resources resolve in
     * Russian whatever the device language is. It also becomes the process default locale.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale.forLanguageTag("ru-RU")
        Locale.setDefault(locale)
        val configuration = Configuration(newBase.resources.configuration)
        configuration.setLocale(locale)
        super.attachBaseContext(newBase.createConfigurationContext(configuration))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Stored values outside the index ranges are clamped, so 5 becomes 2 and -1 becomes 0.
        val savedSection = sp.getInt(PREF_SECTION, 0).coerceIn(0, 2)
        val savedFeedTab = sp.getInt(PREF_FEED_TAB, 0).coerceIn(0, 1)

        val args = parseIntent(intent)

        // The third callback argument is ignored; the ride, source and failSilently flag are
        // forwarded to openRide.
        vm.onOpenRideById = { ride, openSource, _, failSilently ->
            vm.openRide(ride, openSource, failSilently)
        }

        // Forced values and ids are null when the intent didn't carry a recognizable value. The
        // saved values are always present.
        vm.init(
            savedSection = savedSection,
            savedFeedTab = savedFeedTab,
            forcedSection = args.forcedSection,
            forcedResponsesTab = args.forcedResponsesTab,
            openRideId = args.rideId,
            openResponseId = args.responseId,
            openSource = args.source,
            openAction = args.action,
        )

        // A missing or unrecognized destination starts on the feed.
        val startRoute = when (intent.getStringExtra(EXTRA_OPEN_DESTINATION)) {
            DEST_MODERATION -> CarpoolRoute.Moderation
            DEST_VERIFICATION -> CarpoolRoute.Verification
            else -> CarpoolRoute.Feed
        }

        setContent {
            val nav = rememberNavController()
            // The controller is stored so that code outside composition, such as the dialog and
            // navigateToCreateRide, can navigate.
            navController = nav

            // All transitions are None, so switching screens is instant in both directions.
            NavHost(
                navController = nav,
                startDestination = startRoute,
                enterTransition = { EnterTransition.None },
                exitTransition = { ExitTransition.None },
                popEnterTransition = { EnterTransition.None },
                popExitTransition = { ExitTransition.None },
            ) {
                // Only Feed is declared here. Every other route navigated to in this class, such
                // as CreateRide, CreateRequest and Verification, has to be registered by
                // carpoolGraph.
                composable<CarpoolRoute.Feed> {
                    CarpoolFeedScreen(
                        vm = vm,
                        onBack = { finish() },
                        onOpenRide = { vm.openRide(it) },
                        onOpenRequest = { vm.openRequest(it) },
                        onCreateRide = { openCreateRideWithVerificationGate() },
                        onCreateRequest = { nav.navigate(CarpoolRoute.CreateRequest) },
                    )
                }

                carpoolGraph(
                    navController = nav,
                    onExitDomain = { finish() },
                )
            }

        }
    }

    /**
     * This goes straight to CreateRide without the driver-verification check that the feed's
     * create button applies. It does nothing before content is set.
     */
    fun navigateToCreateRide() {
        navController?.navigate(CarpoolRoute.CreateRide)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent, such as the destination extra
        // on recreation, see the new extras.
        setIntent(intent)

        val args = parseIntent(intent)
        vm.onResume(
            forcedSection = args.forcedSection,
            forcedResponsesTab = args.forcedResponsesTab,
            newRideId = args.rideId,
            newResponseId = args.responseId,
            newSource = args.source,
            newAction = args.action,
        )
    }

    override fun onResume() {
        super.onResume()

        val st = vm.uiState

        // Every resume reports no forced section or tab, no ids and source "list"; intent-driven
        // values arrive only through onNewIntent and init.
        vm.onResume(
            forcedSection = null,
            forcedResponsesTab = null,
            newRideId = null,
            newResponseId = null,
            newSource = "list",
            newAction = "",
        )

        // Preferences are saved on resume rather than on pause, using the section and tab from the
        // uiState read above.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putInt(PREF_SECTION, st.section)
                .putInt(PREF_FEED_TAB, st.feedTab)
        }
    }

    /**
     * Lets child screens ask the view model to reload the feed.
     */
    fun reloadFeedFromChild() {
        vm.reloadFromChild()

    }


    private fun openCreateRideWithVerificationGate() {
        // A missing profile or an unset flag counts as unverified.
        val isDriverVerified = authRepository.getCurrentProfile()?.driverVerified == true
        if (isDriverVerified) {
            navController?.navigate(CarpoolRoute.CreateRide)
            return
        }

        showDriverVerificationRequiredDialog()
    }

    private fun showDriverVerificationRequiredDialog() {
        // The layout is inflated without a parent because the AlertDialog hosts it through
        // setView.
        val dialogView = layoutInflater.inflate(R.layout.dialog_carpool_verification_required, null)
        val primaryButton = dialogView.findViewById<android.widget.Button>(
            R.id.carpoolVerificationRequiredPrimaryBtn
        )
        val secondaryButton = dialogView.findViewById<android.widget.Button>(
            R.id.carpoolVerificationRequiredSecondaryBtn
        )

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // The primary button closes the dialog before navigating to Verification; the secondary
        // button only closes it.
        primaryButton.setOnClickListener {
            dialog.dismiss()
            navController?.navigate(CarpoolRoute.Verification)
        }
        secondaryButton.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // The transparent window background lets the inflated layout's own background show instead
        // of the default dialog frame.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private fun parseIntent(sourceIntent: Intent?): IntentArgs {
        // The value is trimmed and lowercased before matching, so " Feed " maps to 0, and a
        // missing or unknown value gives null.
        val section = sourceIntent?.getStringExtra(EXTRA_OPEN_SECTION).orEmpty().trim().lowercase()
        val forcedSection = when (section) {
            "feed" -> 0
            "responses" -> 1
            "my" -> 2
            else -> null
        }

        val tab = sourceIntent?.getStringExtra(EXTRA_OPEN_RESPONSES_TAB).orEmpty().trim().lowercase()
        val forcedTab = when (tab) {
            "incoming" -> 0
            "outgoing" -> 1
            else -> null
        }

        // A missing extra reads as the default 0, and any id of zero or below becomes null.
        val rideId = sourceIntent?.getLongExtra(EXTRA_OPEN_RIDE_ID, 0L)?.takeIf { it > 0L }
        val responseId = sourceIntent?.getLongExtra(EXTRA_OPEN_RESPONSE_ID, 0L)?.takeIf { it > 0L }
        // Any value beginning with "push", such as "push_chat", yields "push"; everything else,
        // including a missing extra, yields "list".
        val source = if (sourceIntent?.getStringExtra(EXTRA_OPEN_SOURCE).orEmpty().trim().lowercase()
                .startsWith("push")
        ) "push" else "list"
        // The action is kept as normalized free text and is empty when absent.
        val action = sourceIntent?.getStringExtra(EXTRA_OPEN_ACTION).orEmpty().trim().lowercase()

        return IntentArgs(
            forcedSection = forcedSection,
            forcedResponsesTab = forcedTab,
            rideId = rideId,
            responseId = responseId,
            source = source,
            action = action,
        )
    }
}
