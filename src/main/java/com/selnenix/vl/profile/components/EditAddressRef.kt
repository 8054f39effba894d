/*
 * Exposes the view model's edit-address handler as a plain callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun editAddressRef(vm: ProfileViewModel): () -> Unit = vm::onEditAddressClick
