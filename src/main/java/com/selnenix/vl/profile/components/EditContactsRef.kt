/*
 * Exposes the view model's edit-contacts handler as a plain callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun editContactsRef(vm: ProfileViewModel): () -> Unit = vm::onEditContactsClick
