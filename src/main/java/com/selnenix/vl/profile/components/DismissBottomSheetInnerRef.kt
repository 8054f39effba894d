/*
 * Returns the view model's bottom-sheet dismiss handler as a callback.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun dismissBottomSheetInnerRef(vm: ProfileViewModel): () -> Unit = vm::onDismissBottomSheet
