/*
 * Hosts the password recovery screen. It reads the phone number and operation from the launching
 * intent, builds a PasswordRecoveryViewModel wired to an auth repository gateway, and renders it
 * in Compose. Completing through the screen reports RESULT_OK to the caller.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.password.PasswordRecoveryScreen
import com.selnenix.vl.password.PasswordRecoveryViewModel
import com.selnenix.vl.password.RepositoryPasswordRecoveryGateway

class PasswordRecoveryActivity : AppCompatActivity() {

    companion object {
        /**
         * These are intent extra keys the caller uses to prefill the phone number and pick the
         * operation; both extras are optional.
         */
        const val EXTRA_PHONE = "password_recovery_phone"
        const val EXTRA_OPERATION = "password_recovery_operation"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Only "create" and "reset" pass through, so a missing value or any other value, such as
        // "update", becomes "reset".
        val operation = intent.getStringExtra(EXTRA_OPERATION).takeIf { it in setOf("create", "reset") } ?: "reset"
        // ViewModelProvider calls the factory only when this activity has no instance yet, so the
        // view model keeps its state across configuration changes.
        val viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // The factory ignores modelClass and always builds PasswordRecoveryViewModel, so
                // it must only be asked for that class; a missing phone extra becomes an empty
                // string.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return PasswordRecoveryViewModel(
                        initialPhone = intent.getStringExtra(EXTRA_PHONE).orEmpty(),
                        gateway = RepositoryPasswordRecoveryGateway(
                            repository = AuthRepositoryImpl(applicationContext),
                            operation = operation
                        )
                    ) as T
                }
            }
        )[PasswordRecoveryViewModel::class.java]

        setContent {
            HomeTheme {
                // System bar and keyboard insets are consumed here so nested content does not
                // apply them a second time.
                Box(
                    modifier = Modifier.consumeWindowInsets(WindowInsets.systemBars.union(WindowInsets.ime)),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Back closes with the default result, while completion sets RESULT_OK first.
                    PasswordRecoveryScreen(
                        vm = viewModel,
                        onBack = ::finish,
                        onFinished = {
                            setResult(RESULT_OK)
                            finish()
                        }
                    )
                }
            }
        }

        WindowInsetsHelper.applyToContentRoot(this, true)
    }
}
