package com.selnenix.vl.food_seller.products.form

/** One-off events of the product form: a short message, or the form is done (saved or deleted). */
sealed interface ProductFormEvent {
    data class Toast(val message: String) : ProductFormEvent
    data object Finished : ProductFormEvent
}
