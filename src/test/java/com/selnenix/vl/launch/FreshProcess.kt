/*
 * AppHost's start of a test or launch as a new process of the app: Robolectric keeps static fields
 * from the test before, so the app's process-wide singletons (connection monitor, pending update
 * gate, and lifecycle's shared AndroidViewModelFactory, which would hand view models the first
 * test's Application) start empty again; and the system reports the default network as validated,
 * as on a device with working internet (without it the offline banner would show for a signed-in
 * user); connect() reports the network gone or back. Coil's image loader, process-wide too, fetches
 * over OkHttp, which goes around the https redirect: the loader set here takes the stand-in's
 * redirect as an interceptor, and runs each call on the thread that asks for it (as the app's other
 * calls run), so that settling waits for a picture as for the app's other work.
 */
package com.selnenix.vl.launch

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.ImageLoader
import coil.intercept.Interceptor
import com.google.common.util.concurrent.MoreExecutors
import com.selnenix.vl.AppUpdateGate
import com.selnenix.vl.connectivity.ConnectionMonitor
import com.selnenix.vl.stubs.backend.StubBackend
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

internal fun freshProcess(app: Application) {
    connect(app, up = true)
    StubBackend.offline = false
    ReflectionHelpers.setStaticField(ConnectionMonitor::class.java, "instance", null)
    ReflectionHelpers.setStaticField(AppUpdateGate::class.java, "pending", null)
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    Coil.setImageLoader(ImageLoader.Builder(app)
        .okHttpClient { OkHttpClient.Builder().dispatcher(Dispatcher(MoreExecutors.newDirectExecutorService())).addInterceptor(StubBackend.okHttpRedirect).build() }
        // Animations are off (AppHost): a picture shows at once, without a crossfade.
        .components { add(object : Interceptor { override suspend fun intercept(chain: Interceptor.Chain) = chain.proceed(chain.request.newBuilder().crossfade(false).build()) }) }
        .build())
}

/** The default network's capabilities as the system reports them: validated internet over Wi-Fi, or none. */
internal fun connect(app: Application, up: Boolean) {
    val manager = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    if (up) {
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}
