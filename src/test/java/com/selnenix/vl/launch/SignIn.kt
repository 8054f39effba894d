/*
 * The launcher's -Dlaunch.signIn=PHONE (and a helper for tests): signs a stand-in user in through the
 * app's own phone sign-in calls, as MobileOnboardingActivity makes them: confirmation by an incoming
 * call, onboarding (for a new account: the first seeded city's centre as the location, every document
 * accepted, the name "Иван Тестов"), the session and its profile.
 */
package com.selnenix.vl.launch

import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.auth.UserProfile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

fun AppHost.signIn(phone: String): UserProfile {
    val repository = AuthRepositoryImpl(app).apply { useUnifiedAccess = true }
    val start = repository.startAccountAccess(phone, "mango_inbound")
    val session = start.verificationSessionId ?: error("Вход не начат: ${start.errorMessage}")
    check(repository.checkAccountAccessStatus(session).verified) { "Звонок не подтверждён" }
    val body = { JSONObject().put("verification_session_id", session) }
    var step = repository.onboardingRequest("prepare", body())
    if (step.optString("next") == "location") {
        val city = JSONObject(File(System.getProperty("stubs.seed", "stubs/backend/seed.json")).readText()).getJSONArray("service_cities").getJSONObject(0)
        repository.onboardingRequest("location", body().put("latitude", city.getDouble("lat")).put("longitude", city.getDouble("lng")).put("accuracy_m", 10.0))
        step = repository.onboardingRequest("prepare", body())
    }
    check(step.optString("next") in setOf("profile", "authorize")) { "Для входа нужен шаг «${step.optString("next")}»" }
    val items = step.optJSONObject("legal")?.optJSONArray("items") ?: JSONArray()
    val finish = repository.onboardingRequest("finish", body().put("last_name", "Тестов").put("first_name", "Иван").put("patronymic", "")
        .put("accepted_version_ids", JSONArray((0 until items.length()).map { items.getJSONObject(it).getInt("version_id") })).put("advertising_consent", false))
    repository.saveOnboardingSession(finish)
    return (repository.refreshProfileWithRetry() as? AuthState.Authorized)?.profile ?: error("Профиль не загрузился")
}
