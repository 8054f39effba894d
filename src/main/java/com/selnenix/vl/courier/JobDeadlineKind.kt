package com.selnenix.vl.courier

/**
 * Only two kinds, so a when over them needs no else branch.
 */
internal enum class JobDeadlineKind {
    Pickup,
    Delivery,
}
