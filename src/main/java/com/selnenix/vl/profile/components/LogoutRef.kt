/*
 * Exposes the view model's logout handler as a plain callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun logoutRef(vm: ProfileViewModel): () -> Unit = vm::onLogoutClick
