/*
 * Turns a failed API call into text for the user: non-HTTP errors get the caller's fallback, auth
 * and 404 codes get fixed texts, and other codes take a message from the response body. The object
 * and array parsers call each other, so nested error lists flatten into one string.
 */
package com.selnenix.vl.carpool

import org.json.JSONArray
import org.json.JSONObject

object CarpoolErrorMessage {

    /**
     * Преобразует throwable из API в понятный пользователю текст.
     */
    fun toUserMessage(
        error: Throwable,
        fallbackMessage: String,
        authRequiredMessage: String
    ): String {
        // Any throwable that is not a CarpoolApiHttpException, such as a network failure, returns
        // the fallback unchanged.
        val apiError = error as? CarpoolApiHttpException ?: return fallbackMessage
        if (apiError.code == 401 || apiError.code == 403) {
            return authRequiredMessage
        }
        if (apiError.code == 404) {
            return "Сервис попутчиков недоступен на сервере (404)"
        }
        val serverMessage = extractServerMessage(apiError.responseBody)
        if (!serverMessage.isNullOrBlank()) {
            return serverMessage
        }
        // Reached only when the body yields no text, e.g. code 500 with an empty body gives
        // "fallback (HTTP 500)".
        return "$fallbackMessage (HTTP ${apiError.code})"
    }

    /**
     * Достает сообщение из JSON-ответа сервера.
     */
    private fun extractServerMessage(rawBody: String?): String? {
        val safeBody = rawBody?.trim().orEmpty()
        if (safeBody.isBlank()) return null
        // Malformed JSON that starts with a brace or bracket falls back to the raw trimmed body,
        // and plain-text bodies are returned as is.
        val parsed = runCatching {
            when {
                safeBody.startsWith("{") -> parseObjectMessage(JSONObject(safeBody))
                safeBody.startsWith("[") -> parseArrayMessage(JSONArray(safeBody))
                else -> safeBody
            }
        }.getOrDefault(safeBody)
        return parsed?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Разбирает объект ошибки и вытаскивает человеко-понятный текст.
     */
    private fun parseObjectMessage(jsonObject: JSONObject): String? {
        // The message field is used first, then error, then detail; message may itself be an
        // array, which is joined.
        val messageValue = jsonObject.opt("message")
        val messageText = when (messageValue) {
            is JSONArray -> parseArrayMessage(messageValue)
            is String -> messageValue.trim()
            else -> null
        }
        if (!messageText.isNullOrBlank()) return messageText

        val errorText = jsonObject.optString("error", "").trim()
        if (errorText.isNotBlank()) return errorText

        val detailText = jsonObject.optString("detail", "").trim()
        if (detailText.isNotBlank()) return detailText

        return null
    }

    /**
     * Объединяет список ошибок в одну строку.
     */
    private fun parseArrayMessage(jsonArray: JSONArray): String? {
        val parts = mutableListOf<String>()
        for (index in 0 until jsonArray.length()) {
            val item = jsonArray.opt(index)
            // Items that are neither strings nor objects, such as numbers or nulls, are skipped.
            when (item) {
                is String -> {
                    val text = item.trim()
                    if (text.isNotBlank()) parts.add(text)
                }
                is JSONObject -> {
                    parseObjectMessage(item)?.let { parts.add(it) }
                }
            }
        }
        // For example, ["a", {"error":"b"}] gives "a; b"; an empty result becomes null.
        return parts.joinToString("; ").takeIf { it.isNotBlank() }
    }
}
