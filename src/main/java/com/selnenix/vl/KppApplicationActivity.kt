/*
 * Hosts the Compose checkpoint (KPP) pass applications screen: the list of the account's
 * applications with a date filter, one application's detail with its PDF, and the portal's web
 * cabinet (extra_url) opened from the toolbar. Back from the list finishes the activity.
 */
package com.selnenix.vl

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.selnenix.vl.home.HomeTheme
import com.selnenix.vl.kpp.KppViewModel
import com.selnenix.vl.kpp.components.KppScreen

class KppApplicationActivity : AppCompatActivity() {
    private val viewModel: KppViewModel by viewModels {
        KppViewModel.Factory(application, intent.getStringExtra("extra_url").orEmpty())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        viewModel.start()
        setContent {
            HomeTheme {
                KppScreen(vm = viewModel, onExit = { finish() })
            }
        }
    }
}
