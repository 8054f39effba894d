/*
 * Exposes the view model's edit-passport handler as a plain callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun editPassportRef(vm: ProfileViewModel): () -> Unit = vm::onEditPassportClick
