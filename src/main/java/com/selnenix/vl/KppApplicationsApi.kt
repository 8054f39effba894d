/*
 * Fetches cabinet data over HTTP GET with a session cookie: a page of applications, one
 * application's detail, guests and organizations, each mapped from JSON into DTOs. Every public
 * fetch goes through requestGet, which returns the raw body or throws KppApiHttpException on a
 * non-2xx status after passing it to AppUpdateGate. The body then goes to parseArrayPayload or
 * parseObjectPayload to normalize the top-level shape. Item parsing tolerates missing fields:
 * strings are trimmed, blanks become null and non-positive ids become null or drop the item. The
 * object keeps no mutable state, so calls need no ordering, but each call blocks on network I/O.
 */
package com.selnenix.vl

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object KppApplicationsApi {
    private const val BASE_URL = "https://portal.example"
    /**
     * Used for both the connect and the read timeout, so each phase can wait up to 8 seconds
     * before an IOException.
     */
    private const val NETWORK_TIMEOUT_MS = 8000
    /**
     * These header names and values mark every request as coming from the mobile app, together
     * with the fixed version strings set in requestGet.
     */
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"

    @Throws(IOException::class, JSONException::class)
    fun fetchApplications(
        sessionCookie: String,
        dateFrom: String,
        dateTo: String,
        tzOffsetMinutes: Int,
    ): List<KppApplicationListItemDto> {
        // Values are appended without URL encoding, so dateFrom and dateTo must already be
        // URL-safe.
        val url = StringBuilder("$BASE_URL/api/cabinet/applications_page")
        val params = mutableListOf<String>()
        if (dateFrom.isNotBlank()) params += "date_from=$dateFrom"
        if (dateTo.isNotBlank()) params += "date_to=$dateTo"
        // Blank dates are left out, and paging is fixed to the first 200 results. For example,
        // blank dateFrom, dateTo "X" and offset 180 give
        // "?date_to=X&tz_offset_minutes=180&limit=200&offset=0".
        params += "tz_offset_minutes=$tzOffsetMinutes"
        params += "limit=200"
        params += "offset=0"
        if (params.isNotEmpty()) {
            url.append("?").append(params.joinToString("&"))
        }
        val payload = requestGet(url.toString(), sessionCookie)
        val array = parseArrayPayload(payload)
        val out = mutableListOf<KppApplicationListItemDto>()
        for (index in 0 until array.length()) {
            // Non-object entries are skipped instead of failing the whole list. Unlike guests and
            // organizations, items with id 0 are kept here.
            val item = array.optJSONObject(index) ?: continue
            out += parseApplication(item)
        }
        return out
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchApplicationDetail(sessionCookie: String, applicationId: Int): KppApplicationDetailDto {
        // coerceAtLeast(1) turns a zero or negative id into 1, so the path always carries a
        // positive id.
        val payload = requestGet("$BASE_URL/api/cabinet/applications/${applicationId.coerceAtLeast(1)}", sessionCookie)
        val obj = parseObjectPayload(payload)
        return parseApplicationDetail(obj)
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchGuests(sessionCookie: String): List<KppGuestDto> {
        val payload = requestGet("$BASE_URL/api/cabinet/guests", sessionCookie)
        val array = parseArrayPayload(payload)
        val out = mutableListOf<KppGuestDto>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optInt("id", 0)
            // Entries without a positive id are dropped, so every returned guest has id >= 1.
            if (id <= 0) continue
            out += KppGuestDto(
                id = id,
                firstName = item.optString("first_name", "").trim().ifBlank { null },
                lastName = item.optString("last_name", "").trim().ifBlank { null },
                middleName = item.optString("middle_name", "").trim().ifBlank { null },
                fullName = firstNonBlank(item.optString("full_name", "").trim(), item.optString("fio", "").trim()),
                carMake = item.optString("car_make", "").trim().ifBlank { null },
                carModel = item.optString("car_model", "").trim().ifBlank { null },
                carPlate = item.optString("car_plate", "").trim().ifBlank { null },
            )
        }
        return out
    }

    @Throws(IOException::class, JSONException::class)
    fun fetchOrganizations(sessionCookie: String): List<KppOrganizationDto> {
        val payload = requestGet("$BASE_URL/api/cabinet/organizations", sessionCookie)
        val array = parseArrayPayload(payload)
        val out = mutableListOf<KppOrganizationDto>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optInt("id", 0)
            if (id <= 0) continue
            // A blank name falls back to a fixed label followed by "#" and the id, so every
            // organization has a displayable name.
            val name = item.optString("name", "").trim().ifBlank {
                "\u0420\u045b\u0421\u0402\u0420\u0456\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b7\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f #$id"
            }
            out += KppOrganizationDto(id = id, name = name)
        }
        return out
    }

    /**
     * Accepts either a bare array or an object that wraps the list under "items", then "data".
     * Blank text, or an object with neither key, yields an empty array. Malformed JSON throws
     * JSONException to the caller.
     */
    private fun parseArrayPayload(payload: String): JSONArray {
        val text = payload.trim()
        if (text.isBlank()) return JSONArray()
        if (text.startsWith("[")) return JSONArray(text)
        val obj = JSONObject(text)
        return obj.optJSONArray("items") ?: obj.optJSONArray("data") ?: JSONArray()
    }

    /**
     * A top-level array yields its first object. Blank text or text starting with neither brace
     * nor bracket yields an empty object, which parses to a detail with id 0 and status UNKNOWN.
     */
    private fun parseObjectPayload(payload: String): JSONObject {
        val text = payload.trim()
        if (text.isBlank()) return JSONObject()
        if (text.startsWith("{")) return JSONObject(text)
        if (text.startsWith("[")) return JSONArray(text).optJSONObject(0) ?: JSONObject()
        return JSONObject()
    }

    /**
     * Handles flat items and items that wrap the record under "application". Related objects are
     * looked up on the outer item first, then on the inner record. For example,
     * {"application":{"id":5,"guest":{...}}} gives id 5 and takes guest1 from the inner "guest".
     * Each guest name tries explicit name fields, then full_name, then fio, and finally parts
     * assembled by buildGuestName.
     */
    private fun parseApplication(obj: JSONObject): KppApplicationListItemDto {
        val app = obj.optJSONObject("application") ?: obj
        val guest1 = obj.optJSONObject("guest1") ?: app.optJSONObject("guest")
        val guest2 = obj.optJSONObject("guest2") ?: app.optJSONObject("guest2")
        val org = obj.optJSONObject("organization") ?: app.optJSONObject("organization")
        return KppApplicationListItemDto(
            id = app.optInt("id", 0),
            status = app.optString("status", "").trim().ifBlank { "UNKNOWN" },
            description = app.optString("description", "").trim().ifBlank { null },
            organizationName = firstNonBlank(
                app.optString("organization_name", "").trim(),
                org?.optString("name", "")?.trim().orEmpty(),
                app.optString("org_name", "").trim(),
            ),
            createdAt = app.optString("created_at", "").trim().ifBlank { null },
            visitFrom = app.optString("visit_from", "").trim().ifBlank { null },
            visitTo = app.optString("visit_to", "").trim().ifBlank { null },
            organizationId = app.optInt("organization_id", 0).takeIf { it > 0 },
            guestId = app.optInt("guest_id", 0).takeIf { it > 0 },
            guestId2 = app.optInt("guest_id2", 0).takeIf { it > 0 },
            orgAppNumber = app.optInt("org_app_number", 0).takeIf { it > 0 },
            pdfUrl = app.optString("pdf_url", "").trim().ifBlank { null },
            tgPdfFileId = app.optString("tg_pdf_file_id", "").trim().ifBlank { null },
            guestPrimary = firstNonBlank(
                app.optString("guest_primary_name", "").trim(),
                app.optString("guest_name", "").trim(),
                guest1?.optString("full_name", "")?.trim().orEmpty(),
                guest1?.optString("fio", "")?.trim().orEmpty(),
                buildGuestName(guest1),
            ),
            guestSecondary = firstNonBlank(
                app.optString("guest_secondary_name", "").trim(),
                app.optString("guest2_name", "").trim(),
                guest2?.optString("full_name", "")?.trim().orEmpty(),
                guest2?.optString("fio", "")?.trim().orEmpty(),
                buildGuestName(guest2),
            ),
        )
    }

    /**
     * Joins last, first and middle names, skipping blank parts: "A", "", "C" becomes "A C". A null
     * object gives "", which firstNonBlank treats as absent.
     */
    private fun buildGuestName(obj: JSONObject?): String {
        if (obj == null) return ""
        val parts = listOf(
            obj.optString("last_name", "").trim(),
            obj.optString("first_name", "").trim(),
            obj.optString("middle_name", "").trim(),
        ).filter { it.isNotBlank() }
        return parts.joinToString(" ")
    }

    /**
     * Reads only the top-level object, with no "application" unwrapping. Guest names here fall
     * back only to full_name or fio, not to assembled name parts.
     */
    private fun parseApplicationDetail(obj: JSONObject): KppApplicationDetailDto {
        return KppApplicationDetailDto(
            id = obj.optInt("id", 0),
            status = obj.optString("status", "").trim().ifBlank { "UNKNOWN" },
            description = obj.optString("description", "").trim().ifBlank { null },
            organizationName = firstNonBlank(
                obj.optString("organization_name", "").trim(),
                obj.optJSONObject("organization")?.optString("name", "")?.trim().orEmpty(),
                obj.optString("org_name", "").trim(),
            ),
            createdAt = obj.optString("created_at", "").trim().ifBlank { null },
            visitFrom = obj.optString("visit_from", "").trim().ifBlank { null },
            visitTo = obj.optString("visit_to", "").trim().ifBlank { null },
            organizationId = obj.optInt("organization_id", 0).takeIf { it > 0 },
            guestId = obj.optInt("guest_id", 0).takeIf { it > 0 },
            guestId2 = obj.optInt("guest_id2", 0).takeIf { it > 0 },
            orgAppNumber = obj.optInt("org_app_number", 0).takeIf { it > 0 },
            pdfUrl = obj.optString("pdf_url", "").trim().ifBlank { null },
            tgPdfFileId = obj.optString("tg_pdf_file_id", "").trim().ifBlank { null },
            guestPrimary = firstNonBlank(
                obj.optString("guest_primary_name", "").trim(),
                obj.optString("guest_name", "").trim(),
                obj.optJSONObject("guest")?.optString("full_name", "")?.trim().orEmpty(),
                obj.optJSONObject("guest")?.optString("fio", "")?.trim().orEmpty(),
            ),
            guestSecondary = firstNonBlank(
                obj.optString("guest_secondary_name", "").trim(),
                obj.optString("guest2_name", "").trim(),
                obj.optJSONObject("guest2")?.optString("full_name", "")?.trim().orEmpty(),
                obj.optJSONObject("guest2")?.optString("fio", "")?.trim().orEmpty(),
            ),
        )
    }

    /**
     * Returns the first argument that is neither null nor blank, or null when all are. Because
     * callers pass trimmed strings, whitespace-only values count as missing.
     */
    private fun firstNonBlank(vararg values: String?): String? {
        return values.firstOrNull { !it.isNullOrBlank() }
    }

    @Throws(IOException::class)
    private fun requestGet(url: String, sessionCookie: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = NETWORK_TIMEOUT_MS
        connection.readTimeout = NETWORK_TIMEOUT_MS
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // The session cookie is sent verbatim as the whole Cookie header.
        connection.setRequestProperty("Cookie", sessionCookie)
        connection.setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
        connection.setRequestProperty(MOBILE_VERSION_HEADER_NAME, "1.5.63")
        connection.setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, "10563")
        return try {
            // Reading responseCode sends the request and blocks until the status arrives or a
            // timeout throws.
            val status = connection.responseCode
            val body = if (status in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // errorStream can be null, in which case the error body becomes an empty string.
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (status !in 200..299) {
                // Every non-2xx status and its body are handed to AppUpdateGate before the
                // exception is thrown.
                AppUpdateGate.maybeTrigger(status, body)
                throw KppApiHttpException(status, body)
            }
            body
        } finally {
            // disconnect runs in finally, on success, HTTP error and I/O failure alike.
            connection.disconnect()
        }
    }
}
