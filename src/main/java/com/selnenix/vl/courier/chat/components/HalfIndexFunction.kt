package com.selnenix.vl.courier.chat.components

/**
 * Integer division rounds toward zero: 5 gives 2, 4 gives 2, -1 gives 0.
 */
internal object HalfIndexFunction : (Int) -> Int {
    override fun invoke(index: Int): Int = index / 2
}
