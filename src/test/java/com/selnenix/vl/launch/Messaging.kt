/*
 * Firebase Cloud Messaging on this device, for the start command (Launch's @Config names it): FCM
 * answers the app's own asks as on a phone, from the token this install holds, with no Google project
 * or server behind it. FirebaseMessaging.getToken gives the held token; after deleteToken (the app lets
 * it go at a log-out) the next ask gets a new one, which FCM also hands to the app's messaging service
 * (onNewToken). AppHost.newToken hands the install its token at the first start.
 */
package com.selnenix.vl.launch

import android.os.Handler
import android.os.Looper
import com.google.android.datatransport.TransportFactory
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.events.Subscriber
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import com.google.firebase.inject.Provider
import com.google.firebase.installations.FirebaseInstallationsApi
import com.google.firebase.messaging.FirebaseMessaging
import com.selnenix.vl.SelnenixFirebaseMessagingService
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class, isInAndroidSdk = false)
class DeviceMessaging {
    /** No Firebase project is set up on this device: the instance needs nothing of it. */
    @Implementation
    @Suppress("FunctionName", "UNUSED_PARAMETER")
    protected fun __constructor__(
        app: FirebaseApp?, iid: FirebaseInstanceIdInternal?, transport: Provider<TransportFactory>?, subscriber: Subscriber?,
        @ClassName(METADATA) metadata: Any?, @ClassName(GMS_RPC) rpc: Any?, tasks: Executor?, init: Executor?, io: Executor?,
    ) = Unit

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(held())

    @Implementation
    fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }

    companion object {
        /** The token this install holds, null before FCM hands one and after the app deleted it. */
        @Volatile
        var token: String? = null

        private const val METADATA = "com.google.firebase.messaging.Metadata"
        private const val GMS_RPC = "com.google.firebase.messaging.GmsRpc"

        private val messaging: FirebaseMessaging by lazy {
            val types = listOf(FirebaseApp::class.java, FirebaseInstanceIdInternal::class.java, Provider::class.java, Subscriber::class.java,
                Class.forName(METADATA), Class.forName(GMS_RPC), Executor::class.java, Executor::class.java, Executor::class.java)
            Shadow.newInstance(FirebaseMessaging::class.java, types.toTypedArray(), arrayOfNulls(types.size))
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging

        /** The held token, or a new one that FCM also hands to the app's messaging service on the main thread. */
        @Synchronized
        private fun held(): String = token ?: fresh().also { Handler(Looper.getMainLooper()).post { deliver(it) } }

        fun fresh(): String = "${UUID.randomUUID()}:APA91b-stand-in".also { token = it }

        fun deliver(token: String) = Robolectric.buildService(SelnenixFirebaseMessagingService::class.java).create().get().onNewToken(token)
    }
}
