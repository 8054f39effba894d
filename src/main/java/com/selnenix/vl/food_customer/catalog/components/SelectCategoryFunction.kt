/*
 * Wraps the catalog view model's selectCategory as a one-argument callable, so UI code can pass a
 * chosen category id, or null, straight to it.
 */
package com.selnenix.vl.food_customer.catalog.components

import com.selnenix.vl.food_customer.catalog.FoodCustomerCatalogViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SelectCategoryFunction(
    receiver: Any,
) : FunctionReferenceImpl(1, receiver, FoodCustomerCatalogViewModel::class.java, "selectCategory", "selectCategory(Ljava/lang/Integer;)V", 0),
    Function1<Int?, Any?> {
    /**
     * The receiver is typed Any, so a receiver that is not the catalog view model fails with
     * ClassCastException only here, on invocation.
     */
    override fun invoke(categoryId: Int?) {
        (receiver as FoodCustomerCatalogViewModel).selectCategory(categoryId)
    }
}
