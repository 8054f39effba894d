/*
 * Holds fixed composable contents for the KPP screen: labels for retrying, applying and resetting
 * the filter and for downloading a PDF, plus the go-online and date-filter icons.
 */
package com.selnenix.vl.kpp.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selnenix.vl.R

/**
 * Стабильные лямбды для приватных Composable из KppScreen, чтобы избежать пересоздания при рекомпозиции.
 */
internal object ComposableSingletonsKppScreen {
    /**
     * Its RowScope receiver matches the content slot of a Material3 button, and the text comes
     * from string resources, so it follows the app locale.
     */
    val errorRetryLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(id = R.string.kpp_retry))
    }

    /**
     * Reuses the go-online string as the content description, so screen readers announce the
     * icon's action.
     */
    val onlineIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Language,
            contentDescription = stringResource(id = R.string.kpp_go_online),
        )
    }

    /**
     * Set bold, unlike the retry and reset labels.
     */
    val applyButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.kpp_filter_apply),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Described by the filter title string rather than a label of its own.
     */
    val filterIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = stringResource(id = R.string.kpp_filter_title),
        )
    }

    val resetButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(id = R.string.kpp_filter_reset))
    }

    val pdfButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(id = R.string.kpp_download_pdf),
            fontWeight = FontWeight.Bold,
        )
    }
}
