package com.selnenix.vl.food_seller.createorder

/** Resolved customer state for the Customer section. */
enum class CustomerState { NONE, FOUND, NEW }
