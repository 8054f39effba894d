/*
 * Hosts the account-access flow. It reads a starting phone and a unified flag from the launching
 * intent, builds an AccountAccessViewModel through its Factory, and renders AccountAccessScreen
 * with the view model's state, events and input handlers. Lifecycle start and stop are passed to
 * the view model so it can react when the screen becomes visible or hidden. The screen's
 * navigation callbacks end here: returning a phone to the caller as a result, launching
 * ProfileActivity, opening the system dialer, or simply finishing.
 */
package com.selnenix.vl

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.remember
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.accountaccess.AccountAccessScreen
import com.selnenix.vl.accountaccess.AccountAccessViewModel
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.home.ThemedScreenSurface

class AccountAccessActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // A missing phone extra becomes an empty string, so the factory never receives null. A
        // missing unified flag defaults to false.
        val initialPhone = intent.getStringExtra(EXTRA_INITIAL_PHONE).orEmpty()
        val unified = intent.getBooleanExtra(EXTRA_UNIFIED, false)
        // ViewModelProvider scoped to this activity returns the existing instance across
        // configuration changes. The factory, and so the initial phone and flag, applies only when
        // no view model exists yet, and later recreations keep the current state.
        val vm =
            ViewModelProvider(
                this,
                AccountAccessViewModel.Factory(application, initialPhone, unified),
            )[AccountAccessViewModel::class.java]

        // The observer is registered in onCreate, so the view model hears every start and stop of
        // the screen, such as when the dialer app is opened and then left.
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    vm.onScreenStarted()
                }

                override fun onStop(owner: LifecycleOwner) {
                    vm.onScreenStopped()
                }
            },
        )

        setContent {
            HomeTheme {
                ThemedScreenSurface {
                    val uiState = vm.uiState
                    val events = vm.events
                    // Remembering each method reference keyed on vm gives AccountAccessScreen the
                    // same lambda instances on every recomposition. They are rebuilt only if vm
                    // changes.
                    val onPhoneInput = remember(vm) { vm::onPhoneInput }
                    val onCodeInput = remember(vm) { vm::onCodeInput }
                    val onLastNameInput = remember(vm) { vm::onLastNameInput }
                    val onFirstNameInput = remember(vm) { vm::onFirstNameInput }
                    val onPatronymicInput = remember(vm) { vm::onPatronymicInput }
                    val onProfilePasswordInput = remember(vm) { vm::onProfilePasswordInput }
                    val onProfilePasswordConfirmInput = remember(vm) { vm::onProfilePasswordConfirmInput }
                    val onPasswordInput = remember(vm) { vm::onPasswordInput }
                    val onPasswordConfirmInput = remember(vm) { vm::onPasswordConfirmInput }
                    val onPhoneContinueClick = remember(vm) { vm::onPhoneContinueClick }
                    val onCodeConfirmClick = remember(vm) { vm::onCodeConfirmClick }
                    val onProfileCompleteClick = remember(vm) { vm::onProfileCompleteClick }
                    val onPasswordCompleteClick = remember(vm) { vm::onPasswordCompleteClick }
                    // Finishing without setResult leaves the caller with the default canceled
                    // result and no phone.
                    val onBackToHome = remember(this) { this@AccountAccessActivity::finish }
                    val onDialClick = remember(vm) { vm::onDialClick }
                    val onCheckCallNowClick = remember(vm) { vm::onCheckCallNowClick }
                    val onRestartClick = remember(vm) { vm::onRestartClick }
                    val onOpenDialer = remember(this) { this@AccountAccessActivity::openDialer }
                    val onOnboardingFinish = remember(vm) { vm::onOnboardingFinish }
                    // setResult has to run before finish so the caller receives RESULT_OK with the
                    // phone under EXTRA_PREFILL_PHONE.
                    val onAuthPrefill =
                        remember(this) {
                            { phone: String ->
                                setResult(
                                    RESULT_OK,
                                    Intent().putExtra(EXTRA_PREFILL_PHONE, phone),
                                )
                                finish()
                            }
                        }
                    val onProfileLaunch =
                        remember(this) {
                            {
                                // Finishing right after starting ProfileActivity removes this
                                // screen from the back stack, so going back from the profile does
                                // not return here.
                                startActivity(Intent(this@AccountAccessActivity, ProfileActivity::class.java))
                                finish()
                            }
                        }
                    val onOnboardingLocation = remember(vm) { vm::onOnboardingLocation }
                    val onPrepareOnboarding = remember(vm) { vm::prepareOnboarding }
                    AccountAccessScreen(
                        uiState = uiState,
                        events = events,
                        onPhoneInput = onPhoneInput,
                        onCodeInput = onCodeInput,
                        onLastNameInput = onLastNameInput,
                        onFirstNameInput = onFirstNameInput,
                        onPatronymicInput = onPatronymicInput,
                        onProfilePasswordInput = onProfilePasswordInput,
                        onProfilePasswordConfirmInput = onProfilePasswordConfirmInput,
                        onPasswordInput = onPasswordInput,
                        onPasswordConfirmInput = onPasswordConfirmInput,
                        onPhoneContinueClick = onPhoneContinueClick,
                        onCodeConfirmClick = onCodeConfirmClick,
                        onProfileCompleteClick = onProfileCompleteClick,
                        onPasswordCompleteClick = onPasswordCompleteClick,
                        onBackToHome = onBackToHome,
                        onAuthPrefill = onAuthPrefill,
                        onDialClick = onDialClick,
                        onCheckCallNowClick = onCheckCallNowClick,
                        onRestartClick = onRestartClick,
                        onOpenDialer = onOpenDialer,
                        onOnboardingFinish = onOnboardingFinish,
                        onProfileLaunch = onProfileLaunch,
                        onOnboardingLocation = onOnboardingLocation,
                        onPrepareOnboarding = onPrepareOnboarding,
                    )
                }
            }
        }
    }

    /**
     * ACTION_DIAL only opens a dialer with the number filled in and does not place the call. If no
     * installed app handles it, startActivity throws ActivityNotFoundException. That exception is
     * caught and shown as a long toast instead of crashing the activity.
     */
    private fun openDialer(telUri: String) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUri)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Не найдено приложение для звонков", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Callers pass these keys when starting this activity. When they are absent, onCreate
         * falls back to an empty phone and false.
         */
        const val EXTRA_INITIAL_PHONE = "extra_initial_phone"
        const val EXTRA_UNIFIED = "extra_unified"

        /** Телефон, возвращаемый вместе с RESULT_OK. */
        const val EXTRA_PREFILL_PHONE = "extra_prefill_phone"
    }
}
