/*
 * Function object that sends each call to the view model's refresh.
 */
package com.selnenix.vl.food_seller.qrads

internal class RefreshAction(
  private val viewModel: SellerQrAdDetailViewModel,
) : Function0<Unit> {
  override fun invoke() {
    viewModel.refresh()
  }
}
