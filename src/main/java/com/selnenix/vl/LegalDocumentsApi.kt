/*
 * Loads legal documents for a service city from a public JSON endpoint and maps them into DTOs.
 * fetchDocuments and fetchDocument build a URL scoped by city, pass it to getJson for a blocking
 * GET, and then parse the returned object. getJson turns non-2xx responses into exceptions. The
 * list call maps each array entry through parseDocument, while the detail call reads one document
 * and its current version inline. resolvePublicUrl turns relative document links into absolute
 * ones against the same base.
 */
package com.selnenix.vl

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

object LegalDocumentsApi {
    private const val API_BASE = "https://legal-docs.example"
    private const val ENDPOINT = "$API_BASE/api/public/legal/documents"
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    fun fetchDocuments(serviceCitySlug: String, serviceCityId: Int): LegalDocumentsBundleDto {
        val requestUrl = buildString {
            append(ENDPOINT)
            when {
                // The slug takes priority over the id. With slug " abc " and id 5 the query is
                // "?city=abc". With a blank slug and id 0, no city parameter is added.
                serviceCitySlug.trim().isNotBlank() -> {
                    append("?city=")
                    append(URLEncoder.encode(serviceCitySlug.trim(), Charsets.UTF_8.name()))
                }
                serviceCityId > 0 -> {
                    append("?city_id=")
                    append(serviceCityId)
                }
            }
        }
        val json = getJson(requestUrl)
        val serviceCity = json.getJSONObject("service_city")

        // A missing service_city object already throws from getJSONObject. This check also rejects
        // an object that has neither a positive id nor a non-blank slug.
        if (serviceCity.optInt("id") <= 0 && serviceCity.optString("slug").isBlank()) {
            throw IllegalStateException("Не определён публичный контекст документов")
        }

        val documentsJson = json.getJSONArray("documents")
        val documents = buildList {
            for (index in 0 until documentsJson.length()) {
                // Array entries that are not objects are skipped instead of failing the whole
                // list.
                val item = documentsJson.optJSONObject(index) ?: continue
                add(parseDocument(item))
            }
        }

        return LegalDocumentsBundleDto(
            serviceCityName = serviceCity.optString("name", "").trim(),
            serviceCitySlug = serviceCity.optString("slug", "").trim(),
            documents = documents,
            serviceCityId = serviceCity.optInt("id", 0)
        )
    }

    fun fetchDocument(
        type: String,
        serviceCitySlug: String,
        serviceCityId: Int
    ): LegalDocumentDetailDto {
        val requestUrl = buildString {
            // The type is trimmed and encoded into the path, followed by the same slug-or-id query
            // that fetchDocuments uses.
            append("$ENDPOINT/")
            append(URLEncoder.encode(type.trim(), Charsets.UTF_8.name()))
            when {
                serviceCitySlug.trim().isNotBlank() -> {
                    append("?city=")
                    append(URLEncoder.encode(serviceCitySlug.trim(), Charsets.UTF_8.name()))
                }
                serviceCityId > 0 -> {
                    append("?city_id=")
                    append(serviceCityId)
                }
            }
        }
        val json = getJson(requestUrl)
        // If the document object is missing, an empty one is used. Type then falls back to the
        // requested type, and the other fields fall back to empty or zero instead of throwing.
        val document = json.optJSONObject("document") ?: JSONObject()
        val currentVersion = document.optJSONObject("current_version")
        // hasPublishedVersion needs a current version whose is_active is not false. An absent
        // has_published_version flag defaults to whether current_version exists, whereas
        // parseDocument defaults it to false.
        return LegalDocumentDetailDto(
            type = document.optString("type", type).trim(),
            title = document.optString("title", "").trim(),
            versionNumber = currentVersion?.optInt("version_number", 0) ?: 0,
            publishedAt = currentVersion?.optString("published_at", "")?.trim()?.ifBlank { null },
            renderedText = currentVersion?.optString("rendered_text", "").orEmpty(),
            versionId = currentVersion?.optInt("id", 0) ?: 0,
            serviceCityName = json.optJSONObject("service_city")?.optString("name").orEmpty(),
            hasPublishedVersion = document.optBoolean("has_published_version", currentVersion != null) &&
                currentVersion != null && currentVersion.optBoolean("is_active", true)
        )
    }

    fun resolvePublicUrl(raw: String): String {
        val clean = raw.trim()
        return when {
            // Absolute http(s) links pass through unchanged, and both "/a" and "a" become API_BASE
            // followed by "/a".
            clean.startsWith("https://", ignoreCase = true) || clean.startsWith("http://", ignoreCase = true) -> clean
            clean.startsWith("/") -> "$API_BASE$clean"
            else -> "$API_BASE/$clean"
        }
    }

    @Throws(Exception::class)
    private fun getJson(urlString: String): JSONObject {
        // Each call opens a fresh uncached connection with 5-second connect and read timeouts and
        // sends the mobile app and version headers.
        val connection = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
        }

        return try {
            val status = connection.responseCode
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                // errorStream may be null, and in that case the body is an empty string.
                connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }
            if (status !in 200..299) {
                // AppUpdateGate sees the status and body of every failure, including 404, before
                // any exception is thrown.
                AppUpdateGate.maybeTrigger(status, body)
                if (status == 404) {
                    throw LegalDocumentsUnavailableException()
                }
                throw IllegalStateException("Не удалось загрузить правовые документы. Повторите попытку.")
            }
            JSONObject(body)
        } finally {
            // The connection is disconnected both on success and on every throw, including JSON
            // parse errors.
            connection.disconnect()
        }
    }

    private fun parseDocument(obj: JSONObject): LegalDocumentDto {
        val currentVersion = obj.optJSONObject("current_version")
        // A listed document counts as published only when the flag is true and a current version
        // exists whose is_active is not false.
        val isPublished = obj.optBoolean("has_published_version", false) &&
            currentVersion != null && currentVersion.optBoolean("is_active", true)
        return LegalDocumentDto(
            type = obj.optString("type", "").trim(),
            title = obj.optString("title", "").trim(),
            hasPublishedVersion = isPublished,
            versionNumber = currentVersion?.optInt("version_number", 0) ?: 0,
            publishedAt = currentVersion?.optString("published_at", "")?.trim()?.ifBlank { null },
            publicUrl = obj.optString("public_url", "").trim()
        )
    }
}
