/*
 * Exposes the current registration location as a suspending Context extension.
 */
package com.selnenix.vl.accountaccess

import android.content.Context

internal suspend fun Context.registrationLocation() = currentRegistrationLocation()
