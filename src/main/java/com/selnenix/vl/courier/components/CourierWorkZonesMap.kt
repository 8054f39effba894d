/*
 * Shows courier delivery zones on a map in a WebView and lets the courier change which zones are
 * selected. Zone boundary GeoJSON is reduced to valid polygons, packed with theme colours and the
 * current selection into a JSON payload, and written into a packaged HTML page. A JavaScript
 * bridge sends tapped zone ids and status codes back to Compose. Later selection and enabled
 * changes reach the page through setZoneState, without reloading it. The screen composable takes
 * data from the view model, sends a single tapped id to toggleZone, and asks the courier to choose
 * when a tap returns several ids.
 */
package com.selnenix.vl.courier.components

import android.content.Context
import android.net.http.SslError
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selnenix.vl.CourierProfileZoneDto
import com.selnenix.vl.courier.CourierCabinetUiState
import com.selnenix.vl.courier.CourierCabinetViewModel
import com.selnenix.vl.courier.location.CourierLocationText
import com.selnenix.vl.courier.location.LocationQuality
import com.selnenix.vl.courier.location.rememberCourierLocation
import com.selnenix.vl.ui.KupolTopBar
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns null for null input, unparsable JSON, or input with no usable polygon. Otherwise the
 * polygons found are wrapped in one GeometryCollection, so the page always gets a single geometry
 * per zone.
 */
fun usableZoneGeometry(raw: String?): JSONObject? {
    raw ?: return null
    return runCatching {
        val geometries = JSONArray()
        visitGeometry(geometries, JSONObject(raw), 0)
        if (geometries.length() == 0) null else JSONObject().put("type", "GeometryCollection").put("geometries", geometries)
    }.getOrNull()
}

// Collects valid polygons from any GeoJSON object; nesting deeper than 20 levels is ignored.
private fun visitGeometry(out: JSONArray, source: JSONObject, depth: Int) {
    if (depth > 20) return
    when (source.optString("type")) {
        "FeatureCollection" -> {
            val features = source.optJSONArray("features") ?: return
            for (index in 0 until features.length()) {
                features.optJSONObject(index)?.let { visitGeometry(out, it, depth + 1) }
            }
        }
        "Feature" -> source.optJSONObject("geometry")?.let { visitGeometry(out, it, depth + 1) }
        "GeometryCollection" -> {
            val geometries = source.optJSONArray("geometries") ?: return
            for (index in 0 until geometries.length()) {
                geometries.optJSONObject(index)?.let { visitGeometry(out, it, depth + 1) }
            }
        }
        "Polygon" -> addPolygon(out, source.optJSONArray("coordinates"))
        "MultiPolygon" -> {
            val polygons = source.optJSONArray("coordinates") ?: return
            for (index in 0 until polygons.length()) addPolygon(out, polygons.optJSONArray(index))
        }
    }
}

/**
 * The early returns sit inside inline repeat lambdas, so they leave addPolygon itself. One bad
 * ring therefore drops the whole polygon, including rings that passed. Only a polygon whose rings
 * all pass is appended, and it keeps its original rings.
 */
private fun addPolygon(out: JSONArray, rings: JSONArray?) {
    if (rings == null || rings.length() == 0) return
    repeat(rings.length()) { ringIndex ->
        val ring = rings.optJSONArray(ringIndex) ?: return
        // A closed ring needs at least four positions: three corners plus the repeated first
        // point.
        if (ring.length() < 4) return
        val distinct = mutableSetOf<Pair<Double, Double>>()
        repeat(ring.length()) { pointIndex ->
            val point = ring.optJSONArray(pointIndex) ?: return
            val lng = point.optDouble(0)
            val lat = point.optDouble(1)
            // A position that is missing, not finite, or outside longitude ±180 and latitude ±90
            // rejects the polygon.
            if (!lng.isFinite() || !lat.isFinite() || lng !in -180.0..180.0 || lat !in -90.0..90.0) return
            distinct += lng to lat
        }
        val first = ring.optJSONArray(0) ?: return
        val last = ring.optJSONArray(ring.length() - 1) ?: return
        // Duplicate points collapse in the set. A ring of (0,0),(0,0),(1,1),(0,0) has only 2
        // distinct points and is rejected, as is any ring whose last position differs from its
        // first.
        if (distinct.size < 3 || first.optDouble(0) != last.optDouble(0) || first.optDouble(1) != last.optDouble(1)) return
        // Shoelace sum: rings without area are rejected.
        var area = 0.0
        for (index in 0 until ring.length() - 1) {
            val a = ring.optJSONArray(index) ?: return
            val b = ring.optJSONArray(index + 1) ?: return
            // For the square (0,0),(1,0),(1,1),(0,1),(0,0) the terms are 0, 1, 1, 0, which sum to
            // 2. The collinear ring (0,0),(1,1),(2,2),(0,0) sums to 0 and is dropped.
            area += a.optDouble(0) * b.optDouble(1) - b.optDouble(0) * a.optDouble(1)
        }
        if (abs(area) < 1e-12) return
    }
    out.put(JSONObject().put("type", "Polygon").put("coordinates", rings))
}

class ZoneMapBridge(
    private val onChange: (List<Int>) -> Unit,
    private val onState: (String) -> Unit,
) {
    @JavascriptInterface
    fun selectionChanged(ids: String) {
        // Expects a JSON array of integers. Malformed input is reported as an empty list rather
        // than thrown back into JavaScript.
        val result = runCatching { JSONArray(ids).let { array -> List(array.length(), array::getInt) } }.getOrDefault(emptyList())
        onChange(result)
    }

    @JavascriptInterface
    fun state(code: String) = onState(code)
}

private class ZoneMapChromeClient : WebChromeClient() {
    /**
     * Does nothing with the callback, so the page's geolocation prompt gets no answer from here.
     * Location is instead pushed in through showLocation.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) = Unit

    override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
        message.takeIf { it.startsWith("offline_reason:") }?.let {
            Log.w("CourierZoneMap", it.take(180))
        }
        // Confirming the result and returning true lets the script continue and suppresses the
        // default alert dialog. Only messages with the offline_reason prefix are logged, cut to
        // 180 characters.
        result.confirm()
        return true
    }

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            Log.w("CourierZoneMap", message.message().take(180))
        }
        return true
    }
}

private class ZoneMapWebClient(
    private val context: Context,
    private val webView: WebView,
    private val error: MutableState<String?>,
    private val selectedState: State<Set<Int>>,
    private val enabledState: State<Boolean>,
) : WebViewClient() {
    private val assets = listOf("achromatopsia.js", "achromatopsia.css", "leaflet.js", "leaflet.css")

    override fun onPageCommitVisible(view: WebView, url: String) {
        if (url != "about:blank") Log.i("CourierZoneMap", "page_loaded")
    }

    /**
     * Only GET requests to the app-assets host are served. Requests to any other host get the 404
     * offline response, so tiles and scripts from outside the packaged assets never load.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.host != "appassets.androidplatform.net") return offlineResponse()
        if (request.method != "GET") return null
        val scheme = url.scheme
        return when (scheme) {
            "https" -> {
                if (url.path == "/assets/courier-work-zones.html") return null
                // Listed assets are checked by file name and served from the packaged assets at
                // their path under /assets/. Any other path gets the 404.
                val name = url.path?.substringAfterLast('/')
                if (name == null || name !in assets) return offlineResponse()
                val mime = if (name.endsWith(".css")) "text/css" else "application/javascript"
                runCatching {
                    // For the path /assets/leaflet.js the asset leaflet.js is opened. A listed
                    // name under another directory, such as /x/leaflet.js, keeps its full path,
                    // fails to open and falls back to the 404.
                    WebResourceResponse(mime, "UTF-8", context.assets.open(url.path.orEmpty().removePrefix("/assets/")))
                }.getOrElse { offlineResponse() }
            }
            "about", "data" -> null
            else -> offlineResponse()
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Reads the State holders at call time, so a page that finishes loading after several
        // recompositions still gets the latest selection and enabled flag.
        view.evaluateJavascript("setZoneState(${JSONArray(selectedState.value.toList())},${enabledState.value})", null)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, webError: WebResourceError) {
        // Failed subresources such as single tiles are ignored. Only a failed main page shows an
        // error and stops loading.
        if (request.isForMainFrame) {
            error.value = "Не удалось открыть карту"
            webView.stopLoading()
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
        if (response.statusCode == 403) Log.i("CourierZoneMap", "permission_prompt_pending")
        else if (request.url.host?.contains("openstreetmap", ignoreCase = true) == true)
            Log.w("CourierZoneMap", "http_tile_blocked")
        else Log.w("CourierZoneMap", "http_error")
        // A 403 from any request is only logged. A 403 for the main page also sets the error
        // message shown under the map.
        if (request.isForMainFrame && response.statusCode == 403) {
            error.value = "Карта временно недоступна"
        }
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, ssl: SslError) {
        // Cancelling refuses the connection with the certificate error, and the message tells the
        // user to retry later.
        handler.cancel()
        Log.w("CourierZoneMap", "ssl_error")
        error.value = "Карта временно недоступна. Проверьте соединение и повторите позже"
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.w("CourierZoneMap", "render_process_gone")
        error.value = "Не удалось открыть карту. Вернитесь назад и повторите"
        // Returning true tells WebView the loss was handled, so the app process is not killed. The
        // dead WebView is replaced when Retry bumps retryToken.
        return true
    }

    /**
     * The null allow-origin header and no-store keep the rejection from being cached, so a later
     * retry requests the resource again.
     */
    private fun offlineResponse(): WebResourceResponse {
        return WebResourceResponse(
            "text/plain",
            "UTF-8",
            404,
            "Not Found",
            mapOf(
                "Cache-Control" to "no-store",
                "Access-Control-Allow-Origin" to "null",
            ),
            "Offline".byteInputStream(),
        )
    }
}

@Composable
fun CourierWorkZonesMap(
    zones: List<CourierProfileZoneDto>,
    boundaries: Map<Int, String>,
    selected: Set<Int>,
    enabled: Boolean,
    mini: Boolean,
    modifier: Modifier = Modifier,
    onChange: (List<Int>) -> Unit = {},
) {
    val context = LocalContext.current
    val location = rememberCourierLocation(!mini)
    // Wrapped in State so the long-lived WebView clients and bridge always read the newest
    // callback and values without being recreated.
    val changeState = rememberUpdatedState(onChange)
    val selectedState = rememberUpdatedState(selected)
    val enabledState = rememberUpdatedState(enabled)
    val background = MaterialTheme.colorScheme.surface.toArgb()
    val ink = MaterialTheme.colorScheme.onSurface.toArgb()
    val mapErrorState = remember { mutableStateOf<String?>(null) }
    var mapError by mapErrorState
    var retryToken by remember { mutableIntStateOf(0) }
    // Keyed on id–title pairs instead of whole zone objects, so other changes to zone fields do
    // not rebuild the payload or the WebView. The selection is only the initial value here; later
    // selection changes go through update.
    val payload = remember(zones.map { it.id to it.title }, boundaries, mini, background, ink) {
        val renderedZones = JSONArray()
        zones.forEach { item ->
            val geometry = usableZoneGeometry(boundaries[item.id]) ?: return@forEach
            renderedZones.put(
                JSONObject()
                    .put("id", item.id)
                    .put("title", item.title ?: "Зона #${item.id}")
                    .put("geometry", geometry),
            )
        }
        // Alpha is masked off before formatting: ARGB 0xFF112233 becomes "#112233".
        JSONObject()
            .put("background", "#%06X".format(background and 0x00FFFFFF))
            .put("foreground", "#%06X".format(ink and 0x00FFFFFF))
            .put("mini", mini)
            .put("selected", JSONArray(selected.toList()))
            .put("zones", renderedZones)
            .toString()
            .replace("<", "\\u003c")
            .replace(">", "\\u003e")
    }
    var currentWeb by remember { mutableStateOf<WebView?>(null) }

    Column(modifier = modifier) {
        // A new payload or retryToken disposes the old WebView through onRelease and builds a
        // fresh one with a clean page load.
        key(payload, retryToken) {
            AndroidView(
                modifier = Modifier.fillMaxWidth().weight(1f),
                factory = { ctx ->
                    WebView(ctx).apply {
                        setBackgroundColor(background)
                        settings.javaScriptEnabled = true
                        settings.allowFileAccess = false
                        settings.allowContentAccess = false
                        // Selection callbacks are posted to the view's thread before reaching
                        // Compose state.
                        addJavascriptInterface(ZoneMapBridge({ ids -> post { changeState.value(ids) } }, { code ->
                            val data = runCatching { JSONObject(code) }.getOrNull()
                            val safeCode = data?.optString("code").orEmpty()
                            // Only codes of 1–40 lowercase letters or underscores are logged or
                            // acted on; anything else from the page is ignored.
                            if (safeCode.matches(Regex("[a-z_]{1,40}"))) {
                                Log.i("CourierZoneMap", "$safeCode zones=${data?.optInt("zones")} polygons=${data?.optInt("polygons")}")
                                post {
                                    // An unknown code leaves the current message as it is; "ready"
                                    // clears it.
                                    mapError = when (safeCode) {
                                        "ready" -> null
                                        "tile_error" -> "Подложка недоступна. Контуры зон доступны"
                                        "geometry_error" -> "Часть контуров не удалось отобразить"
                                        "leaflet_error", "javascript_error" -> "Не удалось открыть карту"
                                        else -> mapError
                                    }
                                }
                            }
                        }), "WorkZones")
                        webChromeClient = ZoneMapChromeClient()
                        webViewClient = ZoneMapWebClient(context, this, mapErrorState, selectedState, enabledState)
                        currentWeb = this
                        val parsed = JSONObject(payload).getJSONArray("zones").length()
                        Log.i("CourierZoneMap", "geometry_loaded zones=${zones.size} rendered=$parsed")
                        // Logs when some zone has a real boundary string that still yields no
                        // usable polygon; empty-object and "null" boundaries count as absent.
                        if (zones.isNotEmpty() && zones.any {
                                val raw = boundaries[it.id]
                                raw != null && raw != "{}" && raw != "null" && usableZoneGeometry(raw) == null
                            }
                        ) {
                            Log.w("CourierZoneMap", "geojson_parse_error")
                        }
                        val html = context.assets.open("courier-work-zones.html")
                            .bufferedReader()
                            .use { it.readText() }
                            .replace("__PAYLOAD__", payload)
                        // Using the asset host as base URL sends the page's relative script and
                        // style requests through shouldInterceptRequest, where the listed packaged
                        // files are served.
                        loadDataWithBaseURL("https://appassets.androidplatform.net/assets/", html, "text/html", "UTF-8", null)
                    }
                },
                update = { web ->
                    web.evaluateJavascript("if(window.setZoneState)setZoneState(${JSONArray(selected.toList())},$enabled)", null)
                },
                onRelease = { web ->
                    web.removeJavascriptInterface("WorkZones")
                    web.stopLoading()
                    web.destroy()
                    if (currentWeb == web) currentWeb = null
                },
            )
        }
        mapError?.let { message ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface)
                // Clearing the message and bumping retryToken re-keys the block above, which
                // recreates the WebView.
                TextButton(onClick = { mapError = null; retryToken++ }) { Text("Повторить") }
            }
        }
        // The location button exists only in the full map. The location is sent to the page only
        // when its quality is RELIABLE and it has confirmed coordinates; otherwise a toast
        // describes the location.
        if (!mini) TextButton(onClick = {
            val known = location.takeIf { it.quality == LocationQuality.RELIABLE }?.confirmed
            if (known == null) Toast.makeText(context, CourierLocationText.describe(location), Toast.LENGTH_SHORT).show()
            else currentWeb?.evaluateJavascript("showLocation(${known.lat},${known.lng})", null)
        }) { Text("Моё местоположение") }
    }
}

@Composable
fun CourierWorkZonesScreen(vm: CourierCabinetViewModel, onBack: () -> Unit) {
    val state by vm.uiState.collectAsState()
    val connection by vm.connection.collectAsState()
    val boundaries by vm.zoneBoundaries.collectAsState()
    val boundaryError by vm.boundaryError.collectAsState()
    var pendingZones by remember { mutableStateOf(emptyList<Int>()) }
    val content = state as? CourierCabinetUiState.Content
    val all = content?.profile?.availableDeliveryZones.orEmpty()
    val persisted = content?.profile?.deliveryZones.orEmpty().map { it.id }
    // Saved zones that are no longer in the available list are dropped, so counts and switches
    // match what the map can show.
    val selected = persisted.filter { id -> all.any { it.id == id } }.toSet()
    val enabled = content != null && !content.isZonesUpdating && !content.needsSync && !content.fromCache &&
        !connection.offline && content.profile.status != "blocked"
    CourierCabinetTheme {
        Scaffold(
            topBar = { KupolTopBar("Зоны работы", onBack = onBack) },
            containerColor = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground,
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                // One returned id toggles that zone directly. Several ids, such as overlapping
                // zones under one tap, open the chooser dialog. An empty list clears it.
                CourierWorkZonesMap(all, boundaries, selected, enabled, false, Modifier.fillMaxWidth().weight(1f)) { ids ->
                    if (ids.size == 1) vm.toggleZone(ids.first()) else pendingZones = ids
                }
                Column(Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(rememberScrollState()).padding(12.dp)) {
                    Text("Активных зон: ${selected.size}")
                    if (content?.isZonesUpdating == true) LinearProgressIndicator(Modifier.fillMaxWidth())
                    content?.notice?.let { Text(it, color = CourierColors.error) }
                    if (!enabled && content?.isZonesUpdating != true) Text("Изменения доступны после сверки с сервером")
                    boundaryError?.let { TextButton(onClick = vm::refreshZonesFallback) { Text("Обновить границы") } }
                    // Zones without usable geometry cannot be tapped on the map, so they get
                    // switches here instead.
                    all.filter { usableZoneGeometry(boundaries[it.id]) == null }.forEach { zone ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(zone.title ?: "Зона #${zone.id}", modifier = Modifier.weight(1f))
                            Switch(
                                checked = zone.id in selected,
                                onCheckedChange = { vm.toggleZone(zone.id) },
                                enabled = enabled && (zone.id !in selected || selected.size != 1),
                            )
                        }
                    }
                }
            }
        }
        // The confirm button only closes the dialog; picking a listed zone toggles it and closes
        // the dialog.
        if (pendingZones.isNotEmpty()) {
            AlertDialog(
                onDismissRequest = { pendingZones = emptyList() },
                confirmButton = { TextButton(onClick = { pendingZones = emptyList() }) { Text("Выбрать одну") } },
                title = { Text("Выберите зону") },
                text = {
                    Column {
                        all.filter { it.id in pendingZones }.forEach { zone ->
                            TextButton(onClick = { vm.toggleZone(zone.id); pendingZones = emptyList() }) {
                                Text(zone.title ?: "Зона #${zone.id}")
                            }
                        }
                    }
                },
            )
        }
    }
}
