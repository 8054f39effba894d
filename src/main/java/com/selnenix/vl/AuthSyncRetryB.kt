/*
 * A second callable wrapper that reruns bootstrapAuthProfileSync on the activity.
 */
package com.selnenix.vl

private class AuthSyncRetryB(
    private val receiver: MainActivity
) : () -> Unit {

    override fun invoke() {
        receiver.bootstrapAuthProfileSync()
    }
}
