/*
 * Wraps the photo-check review view model's approve call as a no-argument click handler.
 */
package com.selnenix.vl.courier.dispatch.components

import com.selnenix.vl.courier.dispatch.CourierPhotoCheckReviewViewModel

private class ApprovePhotoCheckAction(private val vm: CourierPhotoCheckReviewViewModel) : () -> Unit {
    override fun invoke() {
        vm.approve()
    }
}
