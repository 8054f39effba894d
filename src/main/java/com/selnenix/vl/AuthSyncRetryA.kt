/*
 * Wraps the activity as a callable that reruns bootstrapAuthProfileSync.
 */
package com.selnenix.vl

private class AuthSyncRetryA(
    private val receiver: MainActivity
) : () -> Unit {

    override fun invoke() {
        receiver.bootstrapAuthProfileSync()
    }
}
