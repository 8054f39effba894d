/*
 * Shows the profile screen in Compose and forwards start and stop lifecycle events to its view
 * model, reporting RESULT_OK to the caller whenever the view model has changes.
 */
package com.selnenix.vl

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.profile.ProfileViewModel
import com.selnenix.vl.profile.components.ProfileScreen

class ProfileActivity : AppCompatActivity() {

    private val viewModel: ProfileViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ProfileScreen(
                model = viewModel,
                onBack = { finish() }
            )
        }
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    override fun onStop() {
        viewModel.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // The result is set on every resume as well as in finish, so it is in place however the
        // activity closes, and nothing here ever clears it once set.
        if (viewModel.hasChanges) {
            setResult(Activity.RESULT_OK)
        }
    }

    override fun finish() {
        if (viewModel.hasChanges) {
            setResult(Activity.RESULT_OK)
        }
        super.finish()
    }
}
