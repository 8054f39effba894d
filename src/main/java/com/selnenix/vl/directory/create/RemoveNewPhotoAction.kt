/*
 * Fixes one index so that a no-argument callback calls onRemoveNew with it.
 */
package com.selnenix.vl.directory.create

private class RemoveNewPhotoAction(
    private val onRemoveNew: (Int) -> Unit,
    private val idx: Int,
) : Function0<Unit> {
    override fun invoke() {
        onRemoveNew(idx)
    }
}
