/*
 * Navigates to the welcome screen, but only while the view model reports no logout in progress.
 */
package com.selnenix.vl.profile.components

import android.content.Context

import com.selnenix.vl.auth.LogoutNavigation
import com.selnenix.vl.profile.ProfileViewModel

fun welcomeUnlessLoggingOut(vm: ProfileViewModel, context: Context) {
    if (!vm.isLoggingOut) {
        LogoutNavigation.welcome(context)
    }
}
