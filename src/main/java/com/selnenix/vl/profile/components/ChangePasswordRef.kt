/*
 * Exposes the view model's change-password handler as a plain callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun changePasswordRef(vm: ProfileViewModel): () -> Unit = vm::onChangePasswordClick
