package com.selnenix.vl

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.home.ThemedScreenSurface
import com.selnenix.vl.maxcustomer.MaxLinkOpener
import com.selnenix.vl.maxcustomer.MaxLoginScreen
import com.selnenix.vl.maxcustomer.MaxLoginViewModel
import com.selnenix.vl.onboarding.OnboardingScreen
import com.selnenix.vl.onboarding.OnboardingViewModel
import com.selnenix.vl.onboarding.ServerOnboardingGateway

/**
 * Sign-in started from the welcome screen: phone confirmation and registration with
 * "onboarding_phone" (11 digits starting with 7), or MAX sign-in with "onboarding_max_login".
 * Finishes with RESULT_OK once signed in; "Изменить номер" finishes non-OK with
 * "onboarding_edit_phone" = true so the welcome screen reopens the phone field.
 */
class MobileOnboardingActivity : AppCompatActivity() {
    private val onboarding: OnboardingViewModel by viewModels {
        viewModelFactory {
            initializer {
                // The view model reads the number under "phone"; a restored handle already holds it.
                val saved = createSavedStateHandle()
                if (!saved.contains("phone")) saved["phone"] = intent.getStringExtra(EXTRA_PHONE).orEmpty()
                OnboardingViewModel(saved, ServerOnboardingGateway(applicationContext))
            }
        }
    }
    private val max: MaxLoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val maxLogin = intent.getBooleanExtra(EXTRA_MAX_LOGIN, false)
        // Only the view model of the chosen way is created; it hears start and stop so status
        // polling runs only while the screen is visible.
        lifecycle.addObserver(
            object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) = if (maxLogin) max.onStart() else onboarding.onStart()
                override fun onStop(owner: LifecycleOwner) = if (maxLogin) max.onStop() else onboarding.onStop()
            },
        )
        if (maxLogin && savedInstanceState == null) max.start()
        setContent {
            HomeTheme {
                ThemedScreenSurface {
                    if (maxLogin) {
                        MaxLoginScreen(max, onOpenMax = ::openMax, onBack = ::editPhone, onFinished = ::signedIn)
                    } else {
                        OnboardingScreen(onboarding, onEditPhone = ::editPhone, onDial = ::openDialer, onFinished = ::signedIn)
                    }
                }
            }
        }
    }

    private fun signedIn() {
        setResult(RESULT_OK)
        finish()
    }

    private fun editPhone() {
        setResult(RESULT_CANCELED, Intent().putExtra(EXTRA_EDIT_PHONE, true))
        finish()
    }

    /** ACTION_DIAL only fills the number in the dialer and needs no call permission. */
    private fun openDialer(telUri: String) {
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(telUri)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Не найдено приложение для звонков", Toast.LENGTH_LONG).show()
        }
    }

    private fun openMax(url: String) {
        if (!MaxLinkOpener.open(this, url)) Toast.makeText(this, "Установите MAX, чтобы продолжить", Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_PHONE = "onboarding_phone"
        const val EXTRA_MAX_LOGIN = "onboarding_max_login"
        const val EXTRA_EDIT_PHONE = "onboarding_edit_phone"
    }
}
