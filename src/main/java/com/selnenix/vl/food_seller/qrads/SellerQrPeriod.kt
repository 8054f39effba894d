/*
 * Defines three selectable periods, each carrying its display label.
 */
package com.selnenix.vl.food_seller.qrads

enum class SellerQrPeriod(val title: String) {
    Today("Сегодня"),
    Week("7 дней"),
    Month("30 дней");
}
