/*
 * Stands in for the portal's checkpoint (KPP) cabinet API https://portal.example/api/cabinet
 * (KppApplicationsApi): the account's guests and pass applications and its organizations. Same host
 * as AuthBackend, which answers first for its own /api/mobile paths; the caller is the account of the
 * portal_session cookie (AuthBackend.userOf), the organizations are the account's AuthBackend ones.
 * Guests and applications are made in the portal's web cabinet (a WebView page in the app), so the
 * POST routes below take what that page sends. Kept in memory, ids assigned here. seed.json's
 * "kpp_guests" and "kpp_applications" hold what one seeded account made in that page earlier: its
 * applications' visits fall on the day the server starts (at the seeded local times).
 *  GET  /applications_page?date_from&date_to&tz_offset_minutes&limit&offset  the account's
 *       applications whose visit starts on those local dates, newest first
 *  GET  /applications/{id}, GET /applications/{id}/pdf   one application, its pass as a PDF
 *  GET  /guests, GET /organizations
 *  POST /guests {last_name,first_name,middle_name,car_make,car_model,car_plate}
 *  POST /applications {organization_id,guest_id,guest_id2,visit_from,visit_to,description}  status CREATED
 */
package com.selnenix.vl.stubs.backend

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class KppBackend(seed: JSONObject) : Area("portal.example") {
    val guests = seed.optJSONArray("kpp_guests")?.objects().orEmpty().map { JSONObject(it.toString()) }.toMutableList()
    val applications = mutableListOf<JSONObject>()

    init {
        seed.optJSONArray("kpp_applications")?.objects().orEmpty().forEach { a ->
            val day = LocalDate.now().plusDays(a.optLong("visit_day"))
            val application = JSONObject(a.toString()).put("id", applications.size + 1).put("created_at", OffsetDateTime.now().minusDays(1).toString())
                .put("visit_from", day.atTime(LocalTime.parse(a.getString("visit_from"))).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
                .put("visit_to", day.atTime(LocalTime.parse(a.getString("visit_to"))).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString())
            application.remove("visit_day")
            guests.firstOrNull { it.getInt("id") == a.optInt("guest_id") }?.let { application.put("guest_primary_name", name(it)) }
            guests.firstOrNull { it.getInt("id") == a.optInt("guest_id2") }?.let { application.put("guest_secondary_name", name(it)) }
            // A pass that is ready has its PDF at the cabinet's address.
            if (a.optString("status") != "CREATED") application.put("pdf_url", "https://$host$BASE/applications/${application.getInt("id")}/pdf")
            applications += application
        }
        get("$BASE/applications_page") { withUser { user ->
            val offset = ZoneOffset.ofTotalSeconds(-(query["tz_offset_minutes"]?.toInt() ?: 0) * 60)
            val from = query["date_from"].orEmpty()
            val to = query["date_to"].orEmpty()
            val all = mine(applications, user).filter { a ->
                val day = OffsetDateTime.parse(a.getString("visit_from")).withOffsetSameInstant(offset).toLocalDate().toString()
                (from.isEmpty() || day >= from) && (to.isEmpty() || day <= to)
            }.sortedByDescending { it.getInt("id") }
            val skip = query["offset"]?.toInt() ?: 0
            ok(obj("items" to all.drop(skip).take(query["limit"]?.toInt() ?: 50), "total" to all.size))
        } }
        get("$BASE/applications/{id}") { params -> withApplication(params) { ok(it) } }
        get("$BASE/applications/{id}/pdf") { params -> withApplication(params) { a ->
            val text = "Пропуск №${a.getInt("id")}: ${a.optString("guest_primary_name")}, ${a.getString("visit_from")} — ${a.getString("visit_to")}"
            Reply(200, "", mapOf("Content-Type" to "application/pdf", "Content-Disposition" to "attachment; filename=kpp_${a.getInt("id")}.pdf"), pdf(text))
        } }
        get("$BASE/guests") { withUser { user -> ok(JSONArray(mine(guests, user))) } }
        get("$BASE/organizations") { withUser { ok(JSONArray(organizations(this).map { o -> obj("id" to o.getInt("id"), "name" to o.getString("name")) })) } }
        post("$BASE/guests") { withUser { user ->
            val body = json()
            if (body.optString("last_name").isBlank() || body.optString("first_name").isBlank()) return@withUser fail(422, "Укажите фамилию и имя гостя")
            val guest = obj("id" to guests.size + 1, "user_id" to user.getInt("id"))
            listOf("last_name", "first_name", "middle_name", "car_make", "car_model", "car_plate").forEach { guest.put(it, body.optString(it).trim()) }
            guests += guest
            ok(guest)
        } }
        post("$BASE/applications") { withUser { user ->
            val body = json()
            if (!user.optBoolean("allow_kpp_request")) return@withUser fail(403, "Заявки на пропуск недоступны")
            val guest1 = mine(guests, user).firstOrNull { it.getInt("id") == body.optInt("guest_id") } ?: return@withUser fail(422, "Выберите гостя")
            val guest2 = mine(guests, user).firstOrNull { it.getInt("id") == body.optInt("guest_id2") }
            val from = runCatching { OffsetDateTime.parse(body.getString("visit_from")) }.getOrNull()
            val to = runCatching { OffsetDateTime.parse(body.getString("visit_to")) }.getOrNull()
            if (from == null || to == null || to.isBefore(from)) return@withUser fail(422, "Неверный период посещения")
            val org = body.optInt("organization_id").takeIf { it > 0 }?.let { id ->
                organizations(this).firstOrNull { it.getInt("id") == id } ?: return@withUser fail(422, "Организация не найдена")
            }
            val application = obj(
                "id" to applications.size + 1, "user_id" to user.getInt("id"), "status" to "CREATED",
                "description" to body.optString("description").trim(), "created_at" to OffsetDateTime.now().toString(),
                "visit_from" to from.toString(), "visit_to" to to.toString(),
                "guest_id" to guest1.getInt("id"), "guest_primary_name" to name(guest1),
            )
            guest2?.let { application.put("guest_id2", it.getInt("id")).put("guest_secondary_name", name(it)) }
            org?.let { o ->
                application.put("organization_id", o.getInt("id")).put("organization_name", o.getString("name"))
                    .put("org_app_number", applications.count { it.optInt("organization_id") == o.getInt("id") } + 1)
            }
            applications += application
            ok(application)
        } }
    }

    private fun mine(list: List<JSONObject>, user: JSONObject) = list.filter { it.getInt("user_id") == user.getInt("id") }

    private fun name(guest: JSONObject) = listOf("last_name", "first_name", "middle_name").map { guest.optString(it) }.filter { it.isNotBlank() }.joinToString(" ")

    /** The caller's organizations, as AuthBackend keeps them. */
    private fun organizations(call: Call): List<JSONObject> {
        val reply = AuthBackend.current?.handle(Call("GET", call.host, "/api/mobile/organizations", emptyMap(), call.headers, ByteArray(0)))
        return if (reply?.status == 200) JSONObject(reply.body).getJSONArray("items").objects() else emptyList()
    }

    /** A one-page PDF with [text] (ASCII-safe: other characters become '?'). */
    private fun pdf(text: String): ByteArray {
        val line = text.map { if (it.code in 32..126 && it !in "()\\") it else '?' }.joinToString("")
        val stream = "BT /F1 12 Tf 40 800 Td ($line) Tj ET"
        val objects = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length ${stream.length} >>\nstream\n$stream\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        )
        val out = StringBuilder("%PDF-1.4\n")
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray(Charsets.ISO_8859_1)
    }

    private fun Call.withUser(work: (JSONObject) -> Reply): Reply = AuthBackend.current?.userOf(this)?.let(work) ?: fail(401, "Требуется вход")

    private fun Call.withApplication(params: Map<String, String>, work: (JSONObject) -> Reply) = withUser { user ->
        mine(applications, user).firstOrNull { it.getInt("id").toString() == params["id"] }?.let(work) ?: fail(404, "Заявка не найдена")
    }

    companion object {
        const val BASE = "/api/cabinet"
    }
}
