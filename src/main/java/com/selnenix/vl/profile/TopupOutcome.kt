/*
 * The result of a balance top-up attempt, either success or failure.
 */
package com.selnenix.vl.profile

enum class TopupOutcome {
    SUCCESS,
    FAILURE,

}
