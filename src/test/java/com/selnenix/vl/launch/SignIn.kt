/*
 * The launcher's -Dlaunch.signIn=PHONE and its signIn:PHONE action (and helpers for tests): signs a
 * stand-in user in through the app's own phone sign-in calls, as MobileOnboardingActivity makes them:
 * confirmation by an incoming call, onboarding (for a new account: the first seeded city's centre as
 * the location, every document accepted, the name "Иван Тестов"), the session and its profile. A
 * staff account (onboarding answers «secure_login») signs in with the app's password call instead:
 * its password is the one seed.json gives it, and the captcha that the server shows is read and
 * answered as a user would (the question's sum worked out).
 */
package com.selnenix.vl.launch

import com.selnenix.vl.PushTokenRegistrar
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.auth.AuthState
import com.selnenix.vl.auth.LogoutNavigation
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
        val city = seed().getJSONArray("service_cities").getJSONObject(0)
        repository.onboardingRequest("location", body().put("latitude", city.getDouble("lat")).put("longitude", city.getDouble("lng")).put("accuracy_m", 10.0))
        step = repository.onboardingRequest("prepare", body())
    }
    if (step.optString("next") == "secure_login") return passwordSignIn(repository, phone)
    check(step.optString("next") in setOf("profile", "authorize")) { "Для входа нужен шаг «${step.optString("next")}»" }
    val items = step.optJSONObject("legal")?.optJSONArray("items") ?: JSONArray()
    val finish = repository.onboardingRequest("finish", body().put("last_name", "Тестов").put("first_name", "Иван").put("patronymic", "")
        .put("accepted_version_ids", JSONArray((0 until items.length()).map { items.getJSONObject(it).getInt("version_id") })).put("advertising_consent", false))
    repository.saveOnboardingSession(finish)
    return (repository.refreshProfileWithRetry() as? AuthState.Authorized)?.profile ?: error("Профиль не загрузился")
}

/**
 * The user signs out through the app's own log-out (what the profile's «Выйти из аккаунта» runs: the
 * push token let go, every screen back to the start), then [phone] signs in, and the user comes back to
 * the app's start screen, which shows the new account. The stand-in keeps its data.
 */
fun AppHost.changeUser(phone: String): Pair<UserProfile, String> {
    PushTokenRegistrar(app).unregisterForLogoutAsync { }
    LogoutNavigation.completeLogout(app)
    wait(0)
    val profile = signIn(phone)
    // The app deleted its FCM token at the log-out: FCM hands a new one, which the new account registers.
    if (system) newToken()
    return profile to comeBack()
}

/** The password sign-in of a staff account, with the captcha it is asked for. */
private fun passwordSignIn(repository: AuthRepositoryImpl, phone: String): UserProfile {
    val password = seed().getJSONArray("auth_users").let { users -> (0 until users.length()).map { users.getJSONObject(it) } }
        .firstOrNull { it.getString("phone") == phone }?.optString("password").orEmpty()
    var result = repository.login(phone, password)
    repeat(3) {
        val captcha = result.captcha ?: return@repeat
        result = repository.login(phone, password, captcha.captchaId, answer(captcha.prompt))
    }
    return (result.state as? AuthState.Authorized)?.profile ?: error("Вход с паролем не удался: ${result.errorMessage}")
}

/** The answer to a captcha's question such as «Сколько будет 3 + 5?». */
private fun answer(question: String): String {
    val (a, sign, b) = Regex("(-?\\d+)\\s*([-+×x*])\\s*(-?\\d+)").find(question)?.destructured ?: error("Непонятный вопрос: $question")
    return when (sign) {
        "+" -> a.toInt() + b.toInt()
        "-" -> a.toInt() - b.toInt()
        else -> a.toInt() * b.toInt()
    }.toString()
}

private fun seed() = JSONObject(File(System.getProperty("stubs.seed", "stubs/backend/seed.json")).readText())
