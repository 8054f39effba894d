/*
 * Wraps the mobile support chat backend behind blocking HTTP calls that return plain DTOs.
 * Credentials set through setAuthCredentials are read each time a connection is built, so they
 * must be set before the calls that need them. Every public call goes through requestJson, except
 * the photo upload, which uses requestMultipart. Both turn a non-2xx status into an
 * IllegalStateException carrying the server's message. Successful JSON is mapped by the parse
 * helpers, which fill defaults for missing fields instead of failing.
 */
package com.selnenix.vl.support

import com.selnenix.vl.AppUpdateGate
import java.io.DataOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object SupportApi {
    private const val BASE_URL = "https://app-backend.example/api/mobile/support"
    private const val MOBILE_HEADER_NAME = "X-Selnenix-Mobile-App"
    private const val MOBILE_HEADER_VALUE = "android-webview"
    private const val MOBILE_VERSION_HEADER_NAME = "X-Selnenix-Mobile-Version"
    private const val MOBILE_VERSION_CODE_HEADER_NAME = "X-Selnenix-Mobile-Version-Code"
    private const val MOBILE_VERSION_NAME = "1.5.63"
    private const val MOBILE_VERSION_CODE = "10563"
    private const val NETWORK_TIMEOUT_MS = 20000

    @Volatile
    private var authAccessToken: String? = null

    @Volatile
    private var authSessionCookie: String? = null

    /**
     * Trims both values and turns blank ones into null, so "  " clears a credential and the
     * matching header is no longer sent.
     */
    fun setAuthCredentials(accessToken: String?, sessionCookie: String?) {
        authAccessToken = accessToken?.trim()?.takeIf { it.isNotBlank() }
        authSessionCookie = sessionCookie?.trim()?.takeIf { it.isNotBlank() }
    }

    fun me(): SupportMeDto {
        // A blank or literal null body yields null here; mapping an empty object then gives a
        // plain user role with zero counts.
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/me",
            body = null,
        ) ?: JSONObject()
        return SupportMeDto(
            role = json.optString("role", "user"),
            isAdmin = json.optBoolean("is_admin", false),
            isOperator = json.optBoolean("is_operator", false),
            openChats = json.optInt("open_chats", 0),
            unreadCount = json.optInt("unread_count", 0),
            workingHoursText = json.optStringOrNull("working_hours_text"),
            allowAttachments = json.optBoolean("allow_attachments", false),
        )
    }

    fun myChat(): SupportChatDetailDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/my-chat",
            body = null,
        ) ?: JSONObject()
        return parseDetail(json)
    }

    /**
     * Clamps paging before building the query: limit 500 becomes 100, limit 0 becomes 1, and
     * offset -5 becomes 0.
     */
    fun chats(
        limit: Int = 60,
        offset: Int = 0,
        status: String? = null,
        active: Boolean = false,
    ): SupportChatsPageDto {
        val query = mutableListOf(
            "limit=${limit.coerceIn(1, 100)}",
            "offset=${offset.coerceAtLeast(0)}",
        )
        // The status is URL-encoded, so a value with spaces or ampersands cannot break the query
        // string.
        if (!status.isNullOrBlank()) query += "status=${urlEncode(status)}"
        if (active) query += "active=true"
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/chats?${query.joinToString("&")}",
            body = null,
        ) ?: JSONObject()
        val itemsJson = json.optJSONArray("items") ?: JSONArray()
        val items = ArrayList<SupportChatDto>()
        for (i in 0 until itemsJson.length()) {
            // Array entries that are not JSON objects are skipped rather than failing the whole
            // page.
            val item = itemsJson.optJSONObject(i)?.let(::parseChat) ?: continue
            items += item
        }
        // Without a total field, the fallback counts the raw array length, which can include
        // entries skipped above.
        return SupportChatsPageDto(
            total = json.optInt("total", itemsJson.length()),
            items = items,
        )
    }

    /**
     * A chat id of zero or below is sent as 1, because of coerceAtLeast.
     */
    fun chat(chatId: Int): SupportChatDetailDto {
        val json = requestJson(
            method = "GET",
            url = "$BASE_URL/chats/${chatId.coerceAtLeast(1)}",
            body = null,
        ) ?: JSONObject()
        return parseDetail(json)
    }

    fun sendMessage(chatId: Int, text: String, attachmentUrl: String? = null): SupportChatDetailDto {
        val body = JSONObject()
            .put("text", text)
        // The attachment key is omitted entirely when the URL is null or blank, rather than sent
        // as an empty string.
        if (!attachmentUrl.isNullOrBlank()) body.put("attachment_url", attachmentUrl)
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/chats/${chatId.coerceAtLeast(1)}/messages",
            body = body,
        ) ?: JSONObject()
        return parseDetail(json)
    }

    fun sendMyChatMessage(text: String, attachmentUrl: String? = null): SupportChatDetailDto {
        val body = JSONObject()
            .put("text", text)
        if (!attachmentUrl.isNullOrBlank()) body.put("attachment_url", attachmentUrl)
        // Only an IllegalStateException whose text names the missing route triggers the fallback;
        // requestJson builds that text from the server's error body. Any other failure is rethrown
        // unchanged.
        return try {
            val json = requestJson(
                method = "POST",
                url = "$BASE_URL/my-chat/messages",
                body = body,
            ) ?: JSONObject()
            parseDetail(json)
        } catch (error: IllegalStateException) {
            val message = error.message.orEmpty()
            if (!message.contains("Cannot POST /api/mobile/support/my-chat/messages", ignoreCase = true)) {
                throw error
            }
            // The my-chat route is missing on the server: post into the chat by its id instead.
            val chatId = myChat().chat.id
            // The fallback costs two more round trips: one to look up the chat id and one to post
            // into it.
            sendMessage(chatId, text, attachmentUrl)
        }
    }

    fun uploadPhoto(fileName: String, mimeType: String, bytes: ByteArray): SupportAttachmentUploadDto {
        val json = requestMultipart(
            url = "$BASE_URL/upload-photo",
            fileFieldName = "image",
            fileName = fileName.ifBlank { "support_photo.jpg" },
            mimeType = mimeType.ifBlank { "image/jpeg" },
            bytes = bytes,
        )
        // Unlike message attachments, this URL is returned as the server sent it, without
        // normalizeMediaUrl; a missing field gives an empty string.
        return SupportAttachmentUploadDto(
            attachmentUrl = json.optString("attachment_url", ""),
            attachmentMime = json.optStringOrNull("attachment_mime"),
            attachmentSizeBytes = json.optInt("attachment_size_bytes", Int.MIN_VALUE)
                .takeUnless { it == Int.MIN_VALUE || it < 0 },
        )
    }

    fun markRead(chatId: Int, lastReadMessageId: Int?) {
        // With no positive message id the body is an empty object, and any response body is
        // ignored.
        val body = JSONObject()
        if (lastReadMessageId != null && lastReadMessageId > 0) {
            body.put("last_read_message_id", lastReadMessageId)
        }
        requestJson(
            method = "POST",
            url = "$BASE_URL/chats/${chatId.coerceAtLeast(1)}/read",
            body = body,
        )
    }

    fun assignToMe(chatId: Int): SupportChatDetailDto {
        // An empty JSON object is still sent as the body, so the request goes out with a JSON
        // content type and output enabled.
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/chats/${chatId.coerceAtLeast(1)}/assign",
            body = JSONObject(),
        ) ?: JSONObject()
        return parseDetail(json)
    }

    fun setStatus(chatId: Int, status: String): SupportChatDetailDto {
        val json = requestJson(
            method = "POST",
            url = "$BASE_URL/chats/${chatId.coerceAtLeast(1)}/status",
            body = JSONObject().put("status", status),
        ) ?: JSONObject()
        return parseDetail(json)
    }

    private fun parseDetail(root: JSONObject): SupportChatDetailDto {
        // Messages that are not objects are dropped, so the result can hold fewer items than the
        // array.
        val messagesJson = root.optJSONArray("messages") ?: JSONArray()
        val messages = ArrayList<SupportMessageDto>()
        for (i in 0 until messagesJson.length()) {
            messages += messagesJson.optJSONObject(i)?.let(::parseMessage) ?: continue
        }
        // A missing chat object still yields a chat, with id 0, status open and no user.
        val chat = parseChat(root.optJSONObject("chat") ?: JSONObject())
        return SupportChatDetailDto(
            chat = chat,
            messages = messages,
            lastReadMessageId = root.optIntOrNull("last_read_message_id"),
            unreadCount = root.optInt("unread_count", 0),
        )
    }

    private fun parseChat(json: JSONObject): SupportChatDto =
        SupportChatDto(
            id = json.optInt("id", 0),
            userId = json.optInt("user_id", 0),
            user = json.optJSONObject("user")?.let(::parseUser),
            assignedOperatorUserId = json.optIntOrNull("assigned_operator_user_id"),
            assignedOperator = json.optJSONObject("assigned_operator")?.let(::parseUser),
            status = json.optString("status", "open"),
            serviceCityName = json.optStringOrNull("service_city_name"),
            serviceCityTimezone = json.optStringOrNull("service_city_timezone"),
            lastMessageAt = json.optStringOrNull("last_message_at"),
            lastMessage = json.optJSONObject("last_message")?.let(::parseMessage),
            unreadCount = json.optInt("unread_count", 0),
        )

    private fun parseMessage(json: JSONObject): SupportMessageDto =
        SupportMessageDto(
            id = json.optInt("id", 0),
            chatId = json.optInt("chat_id", 0),
            senderUserId = json.optIntOrNull("sender_user_id"),
            senderRole = json.optString("sender_role", "user"),
            senderName = json.optStringOrNull("sender_name"),
            text = json.optString("text", ""),
            attachmentUrl = normalizeMediaUrl(json.optStringOrNull("attachment_url")),
            createdAt = json.optStringOrNull("created_at"),
            isMine = json.optBoolean("is_mine", false),
            readByRecipient = json.optBoolean("read_by_recipient", false),
        )

    private fun parseUser(json: JSONObject): SupportUserDto =
        SupportUserDto(
            id = json.optInt("id", 0),
            name = json.optString("name", ""),
            phone = json.optString("phone", ""),
            avatarUrl = normalizeMediaUrl(json.optStringOrNull("avatar_url") ?: json.optStringOrNull("avatar_path")),
            serviceCityName = json.optStringOrNull("service_city_name"),
        )

    /**
     * Returns null for a blank or literal null body. A body that is not a JSON object makes the
     * JSONObject constructor throw.
     */
    private fun requestJson(method: String, url: String, body: JSONObject?): JSONObject? {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, MOBILE_VERSION_NAME)
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, MOBILE_VERSION_CODE)
            // Authorization and Cookie headers are added only when credentials are set, so
            // anonymous calls carry neither.
            authAccessToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            authSessionCookie?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
        }

        return try {
            // Only calls with a body write output; GET calls pass null and never open the output
            // stream.
            if (body != null) {
                connection.doOutput = true
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use {
                    it.write(body.toString())
                }
            }
            // Reading responseCode sends the request and waits for the status, within the timeouts
            // set above.
            val status = connection.responseCode
            val raw = if (status in 200..299) {
                connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            } else {
                // errorStream can be null when the server sends no error body, which becomes an
                // empty string here.
                connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (status !in 200..299) {
                // The status and raw body are handed to AppUpdateGate before the exception is
                // thrown, on every non-2xx response.
                AppUpdateGate.maybeTrigger(status, raw)
                // With a blank extracted message the text falls back to the status, as in "HTTP
                // 404".
                throw IllegalStateException(extractError(raw).ifBlank { "HTTP $status" })
            }
            val normalized = raw.trim()
            if (normalized.isBlank() || normalized == "null") {
                null
            } else {
                JSONObject(normalized)
            }
        } finally {
            // Runs on success and failure alike, so each call releases its own connection.
            connection.disconnect()
        }
    }

    private fun requestMultipart(
        url: String,
        fileFieldName: String,
        fileName: String,
        mimeType: String,
        bytes: ByteArray,
    ): JSONObject {
        // A random UUID in the boundary keeps the delimiter from appearing by chance inside the
        // file bytes.
        val boundary = "----support${UUID.randomUUID()}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = NETWORK_TIMEOUT_MS
            readTimeout = NETWORK_TIMEOUT_MS
            useCaches = false
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty(MOBILE_HEADER_NAME, MOBILE_HEADER_VALUE)
            setRequestProperty(MOBILE_VERSION_HEADER_NAME, MOBILE_VERSION_NAME)
            setRequestProperty(MOBILE_VERSION_CODE_HEADER_NAME, MOBILE_VERSION_CODE)
            authAccessToken?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Authorization", "Bearer $it")
            }
            authSessionCookie?.takeIf { it.isNotBlank() }?.let {
                setRequestProperty("Cookie", it)
            }
            // Content-Type is set last because it must carry the boundary used in the body below.
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        }

        return try {
            DataOutputStream(connection.outputStream).use { out ->
                val prefix = "--$boundary\r\n"
                out.writeBytes(prefix)
                // writeBytes keeps only the low byte of each char, so this line is encoded as
                // UTF-8 to keep a non-ASCII file name intact.
                out.write("Content-Disposition: form-data; name=\"$fileFieldName\"; filename=\"$fileName\"\r\n".toByteArray(StandardCharsets.UTF_8))
                out.writeBytes("Content-Type: $mimeType\r\n\r\n")
                out.write(bytes)
                // The closing delimiter ends with two dashes, which marks the end of the multipart
                // body.
                out.writeBytes("\r\n--$boundary--\r\n")
                out.flush()
            }
            val status = connection.responseCode
            val raw = if (status in 200..299) {
                connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            }
            if (status !in 200..299) {
                AppUpdateGate.maybeTrigger(status, raw)
                throw IllegalStateException(extractError(raw).ifBlank { "HTTP $status" })
            }
            // A blank success body becomes an empty object, so unlike requestJson this never
            // returns null.
            JSONObject(raw.trim().ifBlank { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Any parse failure returns the raw text; an empty body therefore yields an empty string, and
     * callers replace that with the HTTP status.
     */
    private fun extractError(raw: String): String = runCatching {
        val json = JSONObject(raw)
        when (val message = json.opt("message")) {
            is JSONArray -> buildString {
                for (i in 0 until message.length()) {
                    if (i > 0) append('\n')
                    append(message.optString(i))
                }
            }
            else -> json.optString("message", raw)
        }
    }.getOrDefault(raw)

    private fun urlEncode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Blank input gives null and absolute http or https URLs pass unchanged. A relative path such
     * as "/uploads/a.jpg" loses its leading slash and is prefixed with the backend origin.
     */
    private fun normalizeMediaUrl(value: String?): String? {
        val trimmed = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed
        return "https://app-backend.example/${trimmed.removePrefix("/")}"
    }

    /**
     * A missing key, JSON null, or blank string all give null; other values come back trimmed.
     */
    private fun JSONObject.optStringOrNull(name: String): String? {
        if (!has(name) || isNull(name)) return null
        return optString(name, "").trim().takeIf { it.isNotBlank() }
    }

    /**
     * Zero, negative and non-numeric values, for which optInt returns 0, all become null, so only
     * positive ids survive.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? {
        if (!has(name) || isNull(name)) return null
        val value = optInt(name, 0)
        return value.takeIf { it > 0 }
    }
}
