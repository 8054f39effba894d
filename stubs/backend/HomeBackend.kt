/*
 * Stands in for the home server https://api.example/api/mobile (HomeViewModel, BannerEventQueue):
 * the service tiles and promo banners of seed.json (the city's editors set them; no user can from
 * the app). GET /home/modules and GET /banner give those of the asked city and those without a
 * city; a banner past its end_at is left out. POST /banner/events takes a batch of queued events
 * and answers which it accepted (new event ids of a known banner) and which it rejected; a repeated
 * event id is accepted once. POST /banner/event is the older one-event form.
 * HomePortalBackend stands in for what the home screen asks of https://portal.example at start:
 * /api/mobile-config (maintenance on with -Dstubs.maintenance=true) and /mobile/update.json, the
 * newest release of seed.json's app_release with its APK (a stand-in file whose SHA-256 the
 * feed gives) and StubBackend.minVersionCode as the lowest version still supported.
 */
package com.selnenix.vl.stubs.backend

import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

class HomeBackend(seed: JSONObject) : Area("api.example") {
    private val modules = seed.optJSONArray("home_modules")?.objects().orEmpty()
    private val banners = seed.optJSONArray("home_banners")?.objects().orEmpty()
    /** Events counted per banner, by event id. */
    val events = linkedMapOf<String, JSONObject>()

    private fun Call.ofCity(items: List<JSONObject>): List<JSONObject> {
        val city = query["service_city_id"]?.toIntOrNull() ?: 0
        return items.filter { city == 0 || it.optInt("service_city_id") in setOf(0, city) }
    }

    init {
        get("/api/mobile/home/modules") { ok(obj("items" to ofCity(modules))) }
        get("/api/mobile/banner") {
            val now = Instant.now()
            val live = ofCity(banners).filter { b -> b.optString("end_at").let { it.isBlank() || Instant.parse(it).isAfter(now) } }
            ok(obj("items" to live, "settings" to obj("interval_seconds" to 6, "transition" to "left")))
        }
        post("/api/mobile/banner/events") {
            val batch = JSONObject(body).getJSONArray("events").objects()
            val (known, unknown) = batch.partition { e -> banners.any { it.getInt("id") == e.optInt("banner_id") } }
            known.forEach { events.putIfAbsent(it.getString("event_id"), it) }
            ok(obj("accepted" to known.map { it.getString("event_id") }, "rejected" to unknown.map { it.getString("event_id") }))
        }
        post("/api/mobile/banner/event") {
            val event = JSONObject(body)
            if (banners.none { it.getInt("id") == event.optInt("banner_id") }) return@post fail(404, "Баннер не найден")
            events["legacy-${events.size + 1}"] = event
            ok(obj("ok" to true))
        }
    }
}

class HomePortalBackend(seed: JSONObject) : Area("portal.example") {
    private val release = seed.optJSONObject("app_release") ?: JSONObject()
    private val apk = "stand-in APK ${release.optString("latestVersionName")}".toByteArray()

    init {
        get("/api/mobile-config") { ok(obj("force_mobile_maintenance" to (System.getProperty("stubs.maintenance") == "true"))) }
        get("/mobile/update.json") {
            ok(obj(
                "latestVersionCode" to release.optLong("latestVersionCode"),
                "latestVersionName" to release.optString("latestVersionName"),
                "apkUrl" to "https://portal.example/mobile/selnenix.apk",
                "sha256" to MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) },
                "changelog" to release.optString("changelog"),
                "minSupportedVersionCode" to StubBackend.minVersionCode,
            ))
        }
        get("/mobile/selnenix.apk") { Reply(200, "", bytes = apk) }
    }
}
