package com.selnenix.vl.food_seller.orders

/** Tab filter for orders. */
enum class OrderTab { ACTIVE, READY, COURIER, ARCHIVE }
