/*
 * Callable returning the activity's ViewModelStore, read on each call, not captured at
 * construction.
 */
package com.selnenix.vl

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
