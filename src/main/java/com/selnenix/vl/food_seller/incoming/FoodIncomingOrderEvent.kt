/*
 * Closed set of stateless singleton order outcomes, so a `when` over them is exhaustive without an
 * else branch.
 */
package com.selnenix.vl.food_seller.incoming

public sealed interface FoodIncomingOrderEvent {
    public data object Accepted : FoodIncomingOrderEvent
    public data object Rejected : FoodIncomingOrderEvent
    public data object Snoozed : FoodIncomingOrderEvent
    public data object ResolvedElsewhere : FoodIncomingOrderEvent
}
