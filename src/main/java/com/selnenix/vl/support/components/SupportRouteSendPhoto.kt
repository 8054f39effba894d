/*
 * Passes the given Uri unchanged to viewModel.sendPhoto as a (Uri) -> Unit callback.
 */
package com.selnenix.vl.support.components

import android.net.Uri

import com.selnenix.vl.support.SupportViewModel

class SupportRouteSendPhoto(
    private val viewModel: SupportViewModel
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.sendPhoto(uri)
}
