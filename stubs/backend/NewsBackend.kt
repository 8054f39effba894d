/*
 * Stands in for the portal's city news https://portal.example/api/mobile/news (NewsApi): the news of
 * seed.json (the portal's editors write them; no user can from the app), ids assigned at start.
 * GET /api/mobile/news?limit&service_city_id&cursor gives one page, higher priority first, then the
 * newest; a city sees its own news and those without a city, no city id sees all. next_cursor
 * ("published_at#id" of the page's last item) asks for the items after it; the last page has none.
 * GET /api/mobile/news/{id} gives one item with its text; an unknown id or cursor is an error.
 */
package com.selnenix.vl.stubs.backend

import org.json.JSONObject

class NewsBackend(seed: JSONObject) : Area("portal.example") {
    private val news = seed.optJSONArray("news")?.objects().orEmpty()
        .mapIndexed { index, item -> JSONObject(item.toString()).put("id", index + 1) }
        .sortedWith(compareByDescending<JSONObject> { it.optInt("priority") }.thenByDescending { it.getString("published_at") })

    init {
        get("/api/mobile/news") {
            val city = query["service_city_id"]?.toIntOrNull() ?: 0
            val visible = news.filter { city == 0 || it.optInt("service_city_id") in setOf(0, city) }
            val cursor = query["cursor"]
            val from = if (cursor == null) 0 else visible.indexOfFirst { cursor == cursorOf(it) } + 1
            if (from == 0 && cursor != null) return@get fail(400, "Неверный курсор")
            val page = visible.drop(from).take((query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100))
            val next = page.lastOrNull()?.takeIf { from + page.size < visible.size }?.let(::cursorOf)
            // A list item comes without its text; put() leaves out a null next_cursor.
            ok(obj("items" to page.map { JSONObject(it, it.keys().asSequence().filter { k -> k != "content" }.toList().toTypedArray()) }).put("next_cursor", next))
        }
        get("/api/mobile/news/{id}") { params ->
            news.firstOrNull { it.getInt("id").toString() == params["id"] }?.let(::ok) ?: fail(404, "Новость не найдена")
        }
    }

    private fun cursorOf(item: JSONObject) = item.getString("published_at") + "#" + item.getInt("id")
}
