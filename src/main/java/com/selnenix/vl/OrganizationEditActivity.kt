/*
 * Hosts the organization create/edit form. On first launch it copies the launching intent's extras
 * into OrganizationEditViewModel, then renders OrganizationEditScreen from the view model's
 * uiState and routes each field edit and the save action to view model methods. When the state
 * reports saved, the activity returns RESULT_OK and closes.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.organization.edit.OrganizationEditViewModel
import com.selnenix.vl.organization.edit.components.OrganizationEditScreen

class OrganizationEditActivity : AppCompatActivity() {

    /**
     * Intent extra keys that callers set; EXTRA_MODE takes MODE_CREATE or MODE_EDIT.
     */
    companion object {
        const val EXTRA_MODE = "organization_mode"
        const val EXTRA_ORG_ID = "organization_id"
        const val EXTRA_NAME = "organization_name"
        const val EXTRA_INN = "organization_inn"
        const val EXTRA_OGRN = "organization_ogrn"
        const val EXTRA_ADDRESS = "organization_address"
        const val EXTRA_DIRECTOR_FIO = "organization_director_fio"
        const val MODE_CREATE = "create"
        const val MODE_EDIT = "edit"
    }

    private val viewModel: OrganizationEditViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs init only on a fresh launch, not after recreation, when the activity-scoped view
        // model may still hold the user's edits.
        if (savedInstanceState == null) {
            // A missing or blank mode falls back to create, and any value other than "edit" also
            // gives create mode.
            val mode = intent.getStringExtra(EXTRA_MODE).orEmpty().ifBlank { MODE_CREATE }
            // When extras are absent, orgId defaults to 0 and the text fields to empty strings.
            viewModel.init(
                isEditMode = mode == MODE_EDIT,
                orgId = intent.getIntExtra(EXTRA_ORG_ID, 0),
                name = intent.getStringExtra(EXTRA_NAME).orEmpty(),
                inn = intent.getStringExtra(EXTRA_INN).orEmpty(),
                ogrn = intent.getStringExtra(EXTRA_OGRN).orEmpty(),
                address = intent.getStringExtra(EXTRA_ADDRESS).orEmpty(),
                directorFio = intent.getStringExtra(EXTRA_DIRECTOR_FIO).orEmpty()
            )
        }

        setContent {
            HomeTheme {
                val state = viewModel.uiState.collectAsState()
                // Close the screen with a positive result once the organization is saved
                LaunchedEffect(state.value.saved) {
                    // The effect restarts whenever saved changes, so this check skips the run
                    // where saved is false.
                    if (state.value.saved) {
                        setResult(RESULT_OK)
                        finish()
                    }
                }
                // Back calls finish without setResult, so the caller gets the default canceled
                // result.
                OrganizationEditScreen(
                    state = state.value,
                    onBack = ::finish,
                    onNameChange = viewModel::onNameChange,
                    onInnChange = viewModel::onInnChange,
                    onOgrnChange = viewModel::onOgrnChange,
                    onAddressChange = viewModel::onAddressChange,
                    onDirectorChange = viewModel::onDirectorChange,
                    onSave = viewModel::save
                )
            }
        }
    }
}
