/*
 * Compares two carpool responses by id so that sorting puts the larger id first.
 */
package com.selnenix.vl

import com.selnenix.vl.carpool.CarpoolResponseDto
import java.util.Comparator

// Orders responses by id, newest first.
class RideDetailsBottomSheetOwnerResponsesComparator1<T> : Comparator<Any> {
    override fun compare(first: Any, second: Any): Int {
        val a = first as CarpoolResponseDto
        val b = second as CarpoolResponseDto
        // Operands are swapped: ids 7 and 3 give a negative result, so 7 sorts first.
        return b.id.compareTo(a.id)
    }
}
