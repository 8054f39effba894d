/*
 * Stands in for every outside server the app calls (hosts such as legal-docs.example). One
 * in-process HTTP server on the loopback address; a JVM-wide https handler sends
 * https://HOST/PATH?Q to http://LOOPBACK:PORT/HOST/PATH?Q (okHttpRedirect does the same for OkHttp's
 * calls), so the first path segment names the host
 * and picks the areas that answer (one file per area, e.g. LegalBackend.kt; areas sharing a host are
 * asked in turn, the first with a matching route answers). Each area keeps its own
 * in-memory store, built afresh from seed.json (what no user could create from the app) at every
 * start, and every request is kept in `received` for the tests.
 */
package com.selnenix.vl.stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Interceptor
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {
    /** The areas; each is built from the seed at every start. A new area adds its constructor here. */
    private val areas: List<(JSONObject) -> Area> = listOf(::LegalBackend, ::CommunityBackend, ::CommunityMediaBackend, ::AuthBackend, ::MaxBackend, ::NewsBackend, ::SupportBackend, ::KppBackend, ::AddressBackend, ::DirectoryBackend, ::ErrandsBackend, ::FoodCustomerBackend, ::FoodCustomerPublicOrders, *FoodBackend.areas, ::CourierBackend, ::BikeRentalBackend, ::PartnerBackend, ::CarpoolBackend, ::HomeBackend, ::HomePortalBackend)

    // JVM-wide, so a second test class loader finds the handler already installed and this port.
    private const val PORT_PROPERTY = "stubs.backend.port"
    private const val HANDLER_PROPERTY = "stubs.backend.https"
    private const val OFFLINE_PROPERTY = "stubs.backend.offline"

    private var server: HttpServer? = null
    private var hosts: Map<String, List<Area>> = emptyMap()
    private val busy = AtomicInteger()

    /**
     * The lowest app version code the servers still serve (-Dstubs.minVersionCode; 0 serves every
     * version). A request whose X-Selnenix-Mobile-Version-Code is lower is answered 426 with
     * seed.json's app_release, as the real servers' version gate answers an outdated app.
     */
    @Volatile var minVersionCode = 0
    private var release = JSONObject()

    /** Set while the device has no network (AppHost.network): the app's connections then fail as without one. JVM-wide, as the handler is. */
    var offline: Boolean
        get() = System.getProperty(OFFLINE_PROPERTY) == "true"
        set(value) { System.setProperty(OFFLINE_PROPERTY, value.toString()) }

    /** Every request received since the last start, oldest first. */
    val received = CopyOnWriteArrayList<Call>()
    val idle: Boolean get() = busy.get() == 0

    /** Starts the server once, points https at it and starts every area from the seed again. */
    @Synchronized
    fun start() {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
                createContext("/") { exchange -> serve(exchange) }
                start()
            }
            System.setProperty(PORT_PROPERTY, server!!.address.port.toString())
        }
        if (System.getProperty(HANDLER_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") ToLoopback else null }
            // Android's HttpURLConnection sends PATCH; the JDK's refuses any method its list lacks,
            // so PATCH takes the place of TRACE there (surefire opens java.net for this).
            val methods = HttpURLConnection::class.java.getDeclaredField("methods").apply { isAccessible = true }.get(null) as Array<String>
            methods[methods.indexOf("TRACE")] = "PATCH"
            System.setProperty(HANDLER_PROPERTY, "installed")
        }
        val seed = JSONObject(File(System.getProperty("stubs.seed", "stubs/backend/seed.json")).readText())
        hosts = areas.map { it(seed) }.groupBy { it.host }
        release = seed.optJSONObject("app_release") ?: JSONObject()
        minVersionCode = Integer.getInteger("stubs.minVersionCode", 0)
        received.clear()
    }

    private fun serve(exchange: HttpExchange) {
        busy.incrementAndGet()
        try {
            val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val call = Call(
                method = exchange.requestMethod,
                host = segments.firstOrNull().orEmpty(),
                path = "/" + segments.drop(1).joinToString("/"),
                query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
                    .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) },
                headers = exchange.requestHeaders.mapValues { it.value.firstOrNull().orEmpty() },
                bytes = exchange.requestBody.readBytes(),
            )
            received += call
            val version = call.headers.entries.firstOrNull { it.key.equals("X-Selnenix-Mobile-Version-Code", true) }?.value?.toIntOrNull()
            val reply = if (version != null && version < minVersionCode) Reply(426, release.toString())
                else synchronized(this) { hosts[call.host]?.firstNotNullOfOrNull { it.handle(call) } } ?: fail(404, "Нет такого адреса")
            val bytes = reply.bytes ?: reply.body.toByteArray(Charsets.UTF_8)
            if (reply.headers.keys.none { it.equals("Content-Type", true) }) exchange.responseHeaders.add("Content-Type", if (reply.bytes != null) "application/octet-stream" else "application/json; charset=utf-8")
            reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        } finally {
            busy.decrementAndGet()
        }
    }

    private fun decode(raw: String) = URLDecoder.decode(raw, "UTF-8")

    /**
     * The same redirect for OkHttp, which opens its own sockets around URL's handlers: the client of
     * the image loader the host sets (launch/FreshProcess.kt) takes it as an interceptor.
     */
    val okHttpRedirect = Interceptor { chain ->
        val request = chain.request()
        if (!request.url.isHttps) return@Interceptor chain.proceed(request)
        chain.proceed(request.newBuilder().url(ToLoopback.local(request.url.toUrl()) ?: throw ToLoopback.noNetwork(request.url.host)).build())
    }

    private object ToLoopback : URLStreamHandler() {
        /** Where the stand-in serves [u]; null while the device has no network. */
        fun local(u: URL) = if (System.getProperty(OFFLINE_PROPERTY) == "true") null else URL(
            "http",
            InetAddress.getLoopbackAddress().hostAddress,
            System.getProperty(PORT_PROPERTY).toInt(),
            "/${u.host}${u.file}",
        )
        fun noNetwork(host: String) = UnknownHostException("Unable to resolve host \"$host\": No address associated with hostname")
        override fun openConnection(u: URL): URLConnection = local(u)?.openConnection(Proxy.NO_PROXY) ?: NoNetwork(u)
        override fun openConnection(u: URL, p: Proxy): URLConnection = openConnection(u)
        override fun getDefaultPort() = 443
    }

    /** A connection opened without a network: as on Android, it fails where it connects, sends or reads, not where it is opened. */
    private class NoNetwork(u: URL) : HttpURLConnection(u) {
        override fun connect() = throw ToLoopback.noNetwork(url.host)
        override fun getOutputStream(): OutputStream = connect()
        override fun getInputStream(): InputStream = connect()
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }
}

/** One request as the app sent it; `host` is the https host, `path` the path on that host. */
class Call(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    /** The request body as sent (an upload's file bytes stay intact here); [body] is its text. */
    val bytes: ByteArray,
) {
    val body: String = bytes.toString(Charsets.UTF_8)

    fun json() = JSONObject(body.ifBlank { "{}" })
    override fun toString() = "$method https://$host$path" + if (query.isEmpty()) "" else "?$query"
}

/** [bytes], when given, is sent instead of [body] (a stored file). */
class Reply(val status: Int, val body: String, val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

/** The server of one host: its routes, where `{name}` in a path matches one segment. */
abstract class Area(val host: String) {
    private class Route(val method: String, val pattern: List<String>, val handler: Call.(Map<String, String>) -> Reply)
    private val routes = mutableListOf<Route>()

    protected fun get(path: String, handler: Call.(Map<String, String>) -> Reply) = route("GET", path, handler)
    protected fun post(path: String, handler: Call.(Map<String, String>) -> Reply) = route("POST", path, handler)
    protected fun route(method: String, path: String, handler: Call.(Map<String, String>) -> Reply) {
        routes += Route(method, path.split('/').filter { it.isNotEmpty() }, handler)
    }

    fun handle(call: Call): Reply? {
        val segments = call.path.split('/').filter { it.isNotEmpty() }
        for (route in routes) {
            if (route.method != call.method || route.pattern.size != segments.size) continue
            val params = mutableMapOf<String, String>()
            val matches = route.pattern.indices.all { i ->
                val part = route.pattern[i]
                if (part.startsWith("{")) { params[part.trim('{', '}')] = segments[i]; true } else part == segments[i]
            }
            if (matches) return route.handler(call, params)
        }
        return null
    }
}

fun ok(body: Any) = Reply(200, body.toString())
fun fail(status: Int, message: String) = Reply(status, obj("message" to message).toString())

/** A JSON object; lists, maps and nulls inside become JSON too. */
fun obj(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, JSONObject.wrap(v)) } }

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
