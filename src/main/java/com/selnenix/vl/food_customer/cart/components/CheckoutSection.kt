/*
 * Lists the checkout form's sections, with ordinals following declaration order.
 */
package com.selnenix.vl.food_customer.cart.components

enum class CheckoutSection { Fulfillment, Schedule, Payment, Recipient, Comment }
