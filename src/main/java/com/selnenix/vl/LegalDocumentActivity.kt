/*
 * Screen that shows one legal document. Callers build its launch intent with newIntent, which
 * writes the document type, city, and expected version into extras under private keys. onCreate
 * reads them back, passes them once into a LegalDocumentViewModel through an inline factory, and
 * renders LegalDocumentScreen from the view model's state. Back closes the activity and retry asks
 * the view model to reload.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.legal.LegalDocumentScreen
import com.selnenix.vl.legal.LegalDocumentViewModel

class LegalDocumentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing extra becomes an empty string instead of null, and surrounding whitespace is
        // dropped, so " abc " becomes "abc".
        val type = intent.getStringExtra(EXTRA_TYPE)?.trim().orEmpty()
        val serviceCitySlug = intent.getStringExtra(EXTRA_SERVICE_CITY_SLUG)?.trim().orEmpty()
        // Negative ids are clamped, so -5 becomes 0; a missing extra also yields 0.
        val serviceCityId = intent.getIntExtra(EXTRA_SERVICE_CITY_ID, 0).coerceAtLeast(0)
        // Both version extras default to 0 when absent, which matches newIntent's defaults.
        val versionId = intent.getIntExtra(EXTRA_VERSION_ID, 0)
        val versionNumber = intent.getIntExtra(EXTRA_VERSION_NUMBER, 0)
        // The provider keeps the view model across configuration changes. The factory runs only
        // when no instance exists yet, so a rotated activity reuses the first instance with its
        // original arguments.
        val viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                // The cast holds because this provider is only asked for LegalDocumentViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    LegalDocumentViewModel(type, serviceCityId, serviceCitySlug, versionId, versionNumber) as T
            },
        )[LegalDocumentViewModel::class.java]
        setContent {
            HomeTheme {
                // Collecting without an initial value means state is a StateFlow, and each new
                // value recomposes the screen.
                val state by viewModel.state.collectAsState()
                LegalDocumentScreen(state = state, onBack = ::finish, onRetry = viewModel::reload)
            }
        }
    }

    companion object {
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_SERVICE_CITY_ID = "extra_service_city_id"
        private const val EXTRA_SERVICE_CITY_SLUG = "extra_service_city_slug"
        private const val EXTRA_VERSION_ID = "extra_version_id"
        private const val EXTRA_VERSION_NUMBER = "extra_version_number"

        /**
         * The extra keys are private, so this is the way to build an intent that onCreate can
         * read.
         */
        fun newIntent(
            context: Context,
            type: String,
            title: String,
            serviceCityId: Int,
            serviceCitySlug: String,
            expectedVersionId: Int = 0,
            expectedVersionNumber: Int = 0,
        ): Intent =
            Intent(context, LegalDocumentActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SERVICE_CITY_ID, serviceCityId)
                .putExtra(EXTRA_SERVICE_CITY_SLUG, serviceCitySlug)
                .putExtra(EXTRA_VERSION_ID, expectedVersionId)
                .putExtra(EXTRA_VERSION_NUMBER, expectedVersionNumber)
    }
}
