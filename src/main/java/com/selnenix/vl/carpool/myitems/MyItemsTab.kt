/*
 * Lists the two tabs of the carpool "my items" screen.
 */
package com.selnenix.vl.carpool.myitems

enum class MyItemsTab {
    RIDES, REQUESTS
}
