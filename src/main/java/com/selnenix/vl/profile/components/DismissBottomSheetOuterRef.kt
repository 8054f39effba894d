/*
 * Yields the same dismiss handler as the inner and plain variants.
 */
package com.selnenix.vl.profile.components

import com.selnenix.vl.profile.ProfileViewModel

fun dismissBottomSheetOuterRef(vm: ProfileViewModel): () -> Unit = vm::onDismissBottomSheet
