/*
 * Shows a list of legal documents for a service city and opens a chosen one in its own screen.
 * onCreate reads the city id and slug from the extras that newIntent writes and builds a
 * LegalDocumentsViewModel from them through a custom factory. It then renders
 * LegalDocumentsListScreen from the view model's collected state. Picking a document starts
 * LegalDocumentActivity with that document's type, title and version number.
 */
package com.selnenix.vl

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.legal.LegalDocumentsListScreen
import com.selnenix.vl.legal.LegalDocumentsViewModel

class LegalDocumentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A missing or negative id becomes 0, so 0 stands for "no city id".
        val cityId = intent.getIntExtra(EXTRA_CITY_ID, 0).coerceAtLeast(0)
        // A missing slug becomes an empty string, and surrounding whitespace is removed.
        val slug = intent.getStringExtra(EXTRA_CITY_SLUG).orEmpty().trim()
        // The factory is needed because the view model takes constructor arguments.
        val vm = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LegalDocumentsViewModel(cityId, slug) as T
        })[LegalDocumentsViewModel::class.java]
        setContent {
            HomeTheme {
                val state by vm.state.collectAsState()
                // The list is read-only only when there is neither a positive id nor a non-blank
                // slug; newIntent(context) with its defaults (0, "") gives true. The opened
                // document's city comes from the bundle the screen passes to onOpen, not from this
                // activity's extras.
                LegalDocumentsListScreen(
                    state = state,
                    readOnlyCity = cityId <= 0 && slug.isBlank(),
                    onBack = ::finish,
                    onRetry = vm::reload,
                    onOpen = { doc, bundle ->
                        startActivity(
                            LegalDocumentActivity.newIntent(
                                context = this,
                                type = doc.type,
                                title = doc.title,
                                serviceCityId = bundle.serviceCityId,
                                serviceCitySlug = bundle.serviceCitySlug,
                                expectedVersionNumber = doc.versionNumber,
                            ),
                        )
                    },
                )
            }
        }
    }

    companion object {
        private const val EXTRA_CITY_ID = "legal_city_id"
        private const val EXTRA_CITY_SLUG = "legal_city_slug"

        /**
         * Callers that omit both city values get the read-only list.
         */
        fun newIntent(
            context: Context,
            serviceCityId: Int = 0,
            serviceCitySlug: String = "",
        ): Intent =
            Intent(context, LegalDocumentsActivity::class.java)
                .putExtra(EXTRA_CITY_ID, serviceCityId)
                .putExtra(EXTRA_CITY_SLUG, serviceCitySlug)
    }
}
