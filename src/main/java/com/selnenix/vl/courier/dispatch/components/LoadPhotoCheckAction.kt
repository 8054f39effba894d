/*
 * Function object that asks the photo-check review view model to load its data.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierPhotoCheckReviewViewModel

private class LoadPhotoCheckAction(private val vm: CourierPhotoCheckReviewViewModel) : () -> Unit {
    override fun invoke() {
        vm.load()
    }
}
