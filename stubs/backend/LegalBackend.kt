/*
 * Stands in for the public legal documents server https://legal-docs.example (LegalDocumentsApi):
 * the published documents of each service city from seed.json, with version ids assigned at start.
 * GET /api/public/legal/documents?city=SLUG|city_id=ID lists a city's documents; GET
 * /api/public/legal/documents/{type}?city=|city_id= gives one with its text. The slug wins over the
 * id; with neither, the first seeded city answers; an unknown city or type is a 404.
 */
package com.selnenix.vl.stubs.backend

import org.json.JSONObject

class LegalBackend(seed: JSONObject) : Area("legal-docs.example") {
    private val cities = seed.getJSONArray("service_cities").objects()
    private val documents = seed.getJSONArray("legal_documents").objects()
        .onEachIndexed { index, doc -> doc.put("version_id", index + 1) }

    init {
        get("/api/public/legal/documents") {
            val city = city(this) ?: return@get fail(404, "Сервисный город не найден")
            ok(obj("service_city" to city, "documents" to documentsOf(city).map { summary(city, it) }))
        }
        get("/api/public/legal/documents/{type}") { params ->
            val city = city(this) ?: return@get fail(404, "Сервисный город не найден")
            val doc = documentsOf(city).firstOrNull { it.getString("type") == params["type"] }
                ?: return@get fail(404, "Документ не найден")
            val summary = summary(city, doc)
            summary.getJSONObject("current_version").put("rendered_text", doc.getString("text"))
            ok(obj("service_city" to city, "document" to summary))
        }
    }

    private fun city(call: Call): JSONObject? {
        val slug = call.query["city"].orEmpty().trim()
        val id = call.query["city_id"]
        return when {
            slug.isNotEmpty() -> cities.firstOrNull { it.getString("slug") == slug }
            id != null -> cities.firstOrNull { it.getInt("id").toString() == id }
            else -> cities.firstOrNull()
        }
    }

    private fun documentsOf(city: JSONObject) = documents.filter { it.getString("city") == city.getString("slug") }

    private fun summary(city: JSONObject, doc: JSONObject) = obj(
        "type" to doc.getString("type"),
        "title" to doc.getString("title"),
        "has_published_version" to true,
        "public_url" to "/legal/${city.getString("slug")}/${doc.getString("type")}",
        "current_version" to obj(
            "id" to doc.getInt("version_id"),
            "version_number" to doc.getInt("version"),
            "published_at" to doc.getString("published_at"),
            "is_active" to true,
        ),
    )
}
