/*
 * Stands in for the home server https://api.example/api/mobile (HomeViewModel, BannerEventQueue):
 * the service tiles and promo banners of seed.json (the city's editors set them; no user can from
 * the app). GET /home/modules and GET /banner give those of the asked city and those without a
 * city; a banner past its end_at is left out. POST /banner/events takes a batch of queued events
 * and answers which it accepted (new event ids of a known banner) and which it rejected; a repeated
 * event id is accepted once. POST /banner/event is the older one-event form.
 * POST /android-telemetry/events (AndroidTelemetryClient) keeps an installation's events by their
 * idempotency key: a repeated key is kept once and still answered 200, the answer that confirms an
 * event to the app; an event without installation, key or a known type is refused with 422.
 * POST /activity/foreground (AndroidForegroundActivity) records when a signed-in user last had the
 * app in front (401 without a session).
 * HomePortalBackend stands in for what the home screen asks of https://portal.example at start:
 * /api/mobile-config (maintenance on with -Dstubs.maintenance=true) and /mobile/update.json, the
 * newest release of seed.json's app_release with its package, the SHA-256 of that file and
 * StubBackend.minVersionCode as the lowest version still supported. The package is the one the
 * build makes (build/prepare.py, target/update/selnenix.apk): an archive of com.selnenix.vl that
 * holds only a manifest at the release's version code and name. The release carries that package's
 * address and SHA-256 into the version gate's 426 answers too.
 */
package com.selnenix.vl.stubs.backend

import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.json.JSONObject

class HomeBackend(seed: JSONObject) : Area("api.example") {
    private val modules = seed.optJSONArray("home_modules")?.objects().orEmpty()
    private val banners = seed.optJSONArray("home_banners")?.objects().orEmpty()
    /** Events counted per banner, by event id. */
    val events = linkedMapOf<String, JSONObject>()
    /** Install telemetry events, by idempotency key. */
    val telemetry = linkedMapOf<String, JSONObject>()
    /** When each signed-in user (by id) last had the app in front. */
    val foreground = mutableMapOf<Int, Instant>()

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
        post("/api/mobile/android-telemetry/events") {
            val batch = json().optJSONArray("events")?.objects().orEmpty()
            if (batch.isEmpty() || batch.any { it.optString("installationId").isBlank() || it.optString("idempotencyKey").isBlank() || it.optString("eventType") !in TELEMETRY_TYPES }) {
                return@post fail(422, "Неверное событие телеметрии")
            }
            val fresh = batch.filter { telemetry.putIfAbsent(it.getString("idempotencyKey"), it) == null }
            ok(obj("accepted" to fresh.size, "duplicates" to batch.size - fresh.size))
        }
        post("/api/mobile/activity/foreground") {
            val user = AuthBackend.current?.userOf(this) ?: return@post fail(401, "Требуется вход")
            foreground[user.getInt("id")] = Instant.now()
            ok(obj("ok" to true))
        }
    }

    private companion object {
        val TELEMETRY_TYPES = setOf("FIRST_OPEN", "APP_UPDATE", "APP_ACTIVE")
    }
}

class HomePortalBackend(seed: JSONObject) : Area("portal.example") {
    private val release = seed.optJSONObject("app_release") ?: JSONObject()
    private val apk = File("target/update/selnenix.apk").takeIf { it.isFile }?.readBytes() ?: ByteArray(0)

    init {
        // The release names its package, so the version gate's 426 answer (StubBackend sends this
        // same seed object) lets the app install it too.
        release.put("apkUrl", "https://portal.example/mobile/selnenix.apk")
            .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        get("/api/mobile-config") { ok(obj("force_mobile_maintenance" to (System.getProperty("stubs.maintenance") == "true"))) }
        get("/mobile/update.json") {
            ok(obj(
                "latestVersionCode" to release.optLong("latestVersionCode"),
                "latestVersionName" to release.optString("latestVersionName"),
                "apkUrl" to release.getString("apkUrl"),
                "sha256" to release.getString("sha256"),
                "changelog" to release.optString("changelog"),
                "minSupportedVersionCode" to StubBackend.minVersionCode,
            ))
        }
        get("/mobile/selnenix.apk") { Reply(200, "", bytes = apk) }
    }
}
