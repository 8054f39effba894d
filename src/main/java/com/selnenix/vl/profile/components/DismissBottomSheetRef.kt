/*
 * Bound reference to onDismissBottomSheet, passed where a no-argument callback fits.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun dismissBottomSheetRef(vm: ProfileViewModel): () -> Unit = vm::onDismissBottomSheet
