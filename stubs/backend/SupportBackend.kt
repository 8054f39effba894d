/*
 * Stands in for the support chat server https://app-backend.example/api/mobile/support (SupportApi):
 * one chat per resident with the support operators, its messages and photos, read marks, and the
 * operator desk (every chat, assign to me, close). Staff are the privileged accounts of AuthBackend
 * (seed.json), as no user can become one from the app; the caller is the account of the request's
 * Bearer token. Kept in memory, ids assigned here.
 *  GET  /me                          role, flags, open chats, unread count, working hours
 *  GET  /my-chat, POST /my-chat/messages {text,attachment_url}  the resident's chat (opened on the first message)
 *  GET  /chats?limit&offset[&status][&active]  staff: every chat; a resident: their own; newest activity first
 *  GET  /chats/{id}, POST /chats/{id}/messages|read|assign|status
 *  POST /upload-photo (multipart "image"), GET /photos/{n}  a stored photo
 */
package com.selnenix.vl.stubs.backend

import java.time.OffsetDateTime
import org.json.JSONObject

class SupportBackend(seed: JSONObject) : Area("app-backend.example") {
    class Chat(val id: Int, val user: JSONObject) {
        var status = "open"
        var operator: JSONObject? = null
        val messages = mutableListOf<JSONObject>()
        val lastRead = mutableMapOf<Int, Int>()
    }

    val chats = mutableListOf<Chat>()
    val photos = mutableListOf<ByteArray>()
    private var lastMessageId = 0
    private val workingHours = seed.optJSONObject("support")?.optString("working_hours_text")

    init {
        get("$BASE/me") { withUser { user ->
            val mine = visible(user)
            ok(fields("role" to if (staff(user)) "admin" else "user", "is_admin" to staff(user), "is_operator" to staff(user),
                "open_chats" to mine.count { it.status == "open" }, "unread_count" to mine.sumOf { unread(it, user) },
                "working_hours_text" to workingHours, "allow_attachments" to true))
        } }
        get("$BASE/my-chat") { withUser { user -> ok(own(user)?.let { detail(it, user) } ?: obj("messages" to emptyList<Any>())) } }
        post("$BASE/my-chat/messages") { withUser { user ->
            val chat = own(user)?.takeIf { it.status == "open" } ?: Chat(chats.size + 1, user).also { chats += it }
            write(chat, user, json())
        } }
        get("$BASE/chats") { withUser { user ->
            val all = visible(user).filter { c -> (query["status"]?.let { it == c.status } ?: true) && (query["active"] != "true" || c.status == "open") }
                .sortedByDescending { it.messages.lastOrNull()?.getInt("id") ?: 0 }
            val offset = query["offset"]?.toInt() ?: 0
            ok(obj("total" to all.size, "items" to all.drop(offset).take(query["limit"]?.toInt() ?: 60).map { chatJson(it, user) }))
        } }
        get("$BASE/chats/{id}") { params -> withChat(params) { chat, user -> ok(detail(chat, user)) } }
        post("$BASE/chats/{id}/messages") { params -> withChat(params) { chat, user -> write(chat, user, json()) } }
        post("$BASE/chats/{id}/read") { params -> withChat(params) { chat, user ->
            chat.lastRead[user.getInt("id")] = json().optInt("last_read_message_id", chat.messages.lastOrNull()?.getInt("id") ?: 0)
            ok(obj("ok" to true))
        } }
        post("$BASE/chats/{id}/assign") { params -> withChat(params) { chat, user ->
            if (!staff(user)) return@withChat fail(403, "Нет доступа")
            chat.operator = user
            ok(detail(chat, user))
        } }
        post("$BASE/chats/{id}/status") { params -> withChat(params) { chat, user ->
            val status = json().optString("status")
            if (!staff(user)) return@withChat fail(403, "Нет доступа")
            if (status !in setOf("open", "closed")) return@withChat fail(422, "Неизвестный статус")
            chat.status = status
            ok(detail(chat, user))
        } }
        post("$BASE/upload-photo") { withUser { _ ->
            val raw = String(bytes, Charsets.ISO_8859_1)
            val boundary = headers.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value?.substringAfter("boundary=", "").orEmpty()
            val part = Regex("name=\"image\"; filename=\"[^\"]*\"\r\nContent-Type: (image/[^\r]*)\r\n\r\n").find(raw)
            val end = part?.let { raw.indexOf("\r\n--$boundary", it.range.last) } ?: -1
            if (part == null || boundary.isEmpty() || end < 0) return@withUser fail(422, "Можно отправить только фото")
            photos += raw.substring(part.range.last + 1, end).toByteArray(Charsets.ISO_8859_1)
            ok(obj("attachment_url" to "$BASE/photos/${photos.size}", "attachment_mime" to part.groupValues[1], "attachment_size_bytes" to photos.last().size))
        } }
        get("$BASE/photos/{n}") { params -> photos.getOrNull(params.getValue("n").toInt() - 1)?.let { Reply(200, "", bytes = it) } ?: fail(404, "Фото не найдено") }
    }

    private fun fields(vararg pairs: Pair<String, Any?>) = obj(*pairs.filter { it.second != null }.toTypedArray())
    private fun staff(user: JSONObject) = user.optBoolean("privileged")
    private fun visible(user: JSONObject) = if (staff(user)) chats else chats.filter { it.user.getInt("id") == user.getInt("id") }
    private fun own(user: JSONObject) = chats.lastOrNull { it.user.getInt("id") == user.getInt("id") }
    private fun name(user: JSONObject) = "${user.optString("first_name")} ${user.optString("last_name")}".trim()
    private fun unread(chat: Chat, user: JSONObject) =
        chat.messages.count { it.optInt("sender_user_id") != user.getInt("id") && it.getInt("id") > (chat.lastRead[user.getInt("id")] ?: 0) }

    private fun write(chat: Chat, user: JSONObject, body: JSONObject): Reply {
        val text = body.optString("text").trim()
        val attachment = body.optString("attachment_url").trim()
        if (text.isEmpty() && attachment.isEmpty()) return fail(422, "Введите сообщение")
        val role = if (chat.user.getInt("id") == user.getInt("id")) "user" else "operator"
        chat.messages += fields("id" to ++lastMessageId, "chat_id" to chat.id, "sender_user_id" to user.getInt("id"),
            "sender_role" to role, "sender_name" to name(user), "text" to text, "attachment_url" to attachment.ifEmpty { null },
            "created_at" to OffsetDateTime.now().toString())
        chat.lastRead[user.getInt("id")] = lastMessageId
        return ok(detail(chat, user))
    }

    private fun message(chat: Chat, m: JSONObject, viewer: JSONObject) = JSONObject(m.toString())
        .put("is_mine", m.getInt("sender_user_id") == viewer.getInt("id"))
        .put("read_by_recipient", chat.lastRead.any { (id, last) -> id != m.getInt("sender_user_id") && last >= m.getInt("id") })

    private fun chatJson(chat: Chat, viewer: JSONObject) = fields(
        "id" to chat.id, "user_id" to chat.user.getInt("id"), "status" to chat.status,
        "user" to obj("id" to chat.user.getInt("id"), "name" to name(chat.user), "phone" to chat.user.optString("phone")),
        "assigned_operator_user_id" to chat.operator?.getInt("id"),
        "assigned_operator" to chat.operator?.let { obj("id" to it.getInt("id"), "name" to name(it), "phone" to it.optString("phone")) },
        "last_message_at" to chat.messages.lastOrNull()?.getString("created_at"),
        "last_message" to chat.messages.lastOrNull()?.let { message(chat, it, viewer) }, "unread_count" to unread(chat, viewer),
    )

    private fun detail(chat: Chat, viewer: JSONObject) = obj(
        "chat" to chatJson(chat, viewer), "messages" to chat.messages.map { message(chat, it, viewer) },
        "last_read_message_id" to chat.lastRead[viewer.getInt("id")], "unread_count" to unread(chat, viewer),
    )

    private fun Call.withUser(work: (JSONObject) -> Reply): Reply = AuthBackend.current?.userOf(this)?.let(work) ?: fail(401, "Требуется вход")

    private fun Call.withChat(params: Map<String, String>, work: (Chat, JSONObject) -> Reply) = withUser { user ->
        visible(user).firstOrNull { it.id.toString() == params["id"] }?.let { work(it, user) } ?: fail(404, "Чат не найден")
    }

    companion object {
        const val BASE = "/api/mobile/support"
    }
}
