/*
 * Serves map tile PNGs to a WebView from a disk cache under the app cache directory, downloading
 * them when needed. webViewClient passes every request to interceptOrNull, which accepts only
 * HTTPS GET requests for PNG paths under the tile prefix on one fixed host. Any other request, or
 * any exception, yields null, so the WebView loads it itself. loadTile prunes the cache and serves
 * a copy younger than 72 hours. Otherwise it downloads and stores the tile, or serves a copy up to
 * 168 hours old if the download fails.
 */
package com.selnenix.vl

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.max

internal object PartnerMapTileCache {
    private const val CACHE_DIR_NAME = "partner_map_tiles"
    private const val FRESH_TTL_MS = 72L * 60L * 60L * 1000L
    /**
     * Tiles between 72 and 168 hours old are served only when the download fails, and prune
     * deletes anything older.
     */
    private const val STALE_TTL_MS = 168L * 60L * 60L * 1000L
    /**
     * A 96 MiB cap on the summed file sizes, which prune enforces by deleting the oldest files
     * first.
     */
    private const val MAX_CACHE_BYTES = 96L * 1024L * 1024L
    private const val TILE_PREFIX = "/api/map/tiles/"

    fun webViewClient(context: Context): WebViewClient {
        val appContext = context.applicationContext
        return object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                return interceptOrNull(appContext, request)
            }
        }
    }

    fun interceptOrNull(context: Context, request: WebResourceRequest?): WebResourceResponse? {
        val uri = request?.url ?: return null
        if (request.method.equals("GET", ignoreCase = true).not() || isTileUri(uri).not()) return null
        // runCatching turns any disk or network exception into null, which leaves the request to
        // the WebView.
        return runCatching { loadTile(context.applicationContext, uri) }.getOrNull()
    }

    private fun isTileUri(uri: Uri): Boolean {
        if (uri.scheme != "https") return false
        if (!uri.host.equals("maps.example", ignoreCase = true)) return false
        val path = uri.path.orEmpty()
        // For example, https on that host with /api/map/tiles/3/4/5.png passes, while the same
        // path over http or ending in .jpg does not.
        return path.startsWith(TILE_PREFIX) && uri.path.orEmpty().endsWith(".png")
    }

    private fun loadTile(context: Context, uri: Uri): WebResourceResponse? {
        val cacheDir = File(context.cacheDir, CACHE_DIR_NAME).apply { mkdirs() }
        // Pruning runs on every tile request before the lookup, so files past the stale limit are
        // never served.
        prune(cacheDir)
        // For example, /api/map/tiles/3/4/5.png is stored as 3_4_5.png.
        val cacheFile = File(cacheDir, safeFileName(uri.path ?: ""))
        val now = System.currentTimeMillis()
        if (cacheFile.isFile && now - cacheFile.lastModified() <= FRESH_TTL_MS) {
            return cachedResponse(cacheFile, fromCache = true)
        }

        // When the download fails, a stale cached tile is still served if it is not too old.
        return runCatching { download(uri.toString()) }.getOrNull()?.let { body ->
            cacheFile.writeBytes(body)
            // Stamping the request time makes both age checks measure from this download.
            cacheFile.setLastModified(now)
            bytesResponse(body, fromCache = false)
        } ?: if (cacheFile.isFile && now - cacheFile.lastModified() <= STALE_TTL_MS) {
            cachedResponse(cacheFile, fromCache = true)
        } else {
            null
        }
    }

    private fun download(url: String): ByteArray? {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 4500
        connection.readTimeout = 9000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "image/png,image/*;q=0.8,*/*;q=0.5")
        connection.setRequestProperty("Cache-Control", "max-age=259200")
        return try {
            // Returning from inside try still runs finally, so the connection is always
            // disconnected.
            if (connection.responseCode !in 200..299) return null
            connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }

    private fun cachedResponse(file: File, fromCache: Boolean): WebResourceResponse {
        return bytesResponse(file.readBytes(), fromCache)
    }

    private fun bytesResponse(bytes: ByteArray, fromCache: Boolean): WebResourceResponse {
        // The response is always declared as PNG with status 200, and max-age=259200 seconds
        // equals the 72-hour fresh limit.
        return WebResourceResponse(
            "image/png",
            null,
            200,
            "OK",
            mapOf(
                "Cache-Control" to "public, max-age=259200",
                "X-Android-Map-Tile-Cache" to if (fromCache) "hit" else "miss",
            ),
            ByteArrayInputStream(bytes),
        )
    }

    /**
     * For example, /api/map/Tiles/Z3/4/5.png keeps its prefix because the removal is
     * case-sensitive, while /api/map/tiles/Z3/4/5.png becomes z3_4_5.png.
     */
    private fun safeFileName(path: String): String {
        return path
            .removePrefix(TILE_PREFIX)
            .lowercase(Locale.US)
            .replace(".png", "")
            .replace(Regex("[^0-9a-z_/.-]"), "_")
            .replace('/', '_')
            .plus(".png")
    }

    private fun prune(cacheDir: File) {
        val now = System.currentTimeMillis()
        (cacheDir.listFiles() ?: return)
            .filter { it.isFile && now - it.lastModified() > STALE_TTL_MS }
            .forEach { it.delete() }

        // Oldest tiles are removed first until the cache fits its size limit.
        val files = cacheDir.listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() } ?: return
        var totalBytes = files.sumOf { max(0L, it.length()) }
        for (file in files) {
            if (totalBytes <= MAX_CACHE_BYTES) break
            val size = max(0L, file.length())
            // Size is subtracted only after a successful delete, so an undeletable file keeps
            // counting toward the cap.
            if (file.delete()) totalBytes -= size
        }
    }
}
