/*
 * Function object that passes each chosen period straight to the view model's selectPeriod.
 */
package com.selnenix.vl.food_seller.qrads

internal class SelectPeriodAction(
  private val viewModel: SellerQrAdDetailViewModel,
) : Function1<SellerQrPeriod, Unit> {
  override fun invoke(period: SellerQrPeriod) {
    viewModel.selectPeriod(period)
  }
}
