/*
 * Two rule checks. The first covers the length and match messages of
 * PasswordRules.validateNewPassword. The second covers how AuthRepositoryImpl drops a session the
 * backend no longer knows. That test restarts the stub backend to wipe its tokens, then expects a
 * profile refresh to fall back to Guest, clear the stored token and change the shared session
 * revision.
 */
package com.selnenix.vl.auth

import androidx.test.core.app.ApplicationProvider
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules sign-in, recovery and the home screen rest on: the new-password rule and the end of a session. */
@RunWith(RobolectricTestRunner::class)
class AuthSessionRulesTest {
    @Test
    fun newPasswordNeedsTenToMaxCharactersTypedTwice() {
        assertEquals("Пароль должен быть не короче 10 символов", PasswordRules.validateNewPassword("123456789", "123456789"))
        assertNull(PasswordRules.validateNewPassword("1234567890", "1234567890"))
        // The upper bound is passed in: 201 characters against a limit of 200 fails.
        assertEquals("Пароль должен быть не длиннее 200 символов", PasswordRules.validateNewPassword("a".repeat(201), "a".repeat(201), 200))
        assertEquals("Пароли не совпадают", PasswordRules.validateNewPassword("1234567890", "1234567891"))
    }

    @Test
    fun sessionTheServerNoLongerKnowsEndsAtTheNextProfileRefresh() {
        StubBackend.start()
        val repository = AuthRepositoryImpl(ApplicationProvider.getApplicationContext())
        val session = AuthBackend.current!!.signIn("+7 (900) 111-22-33")
        assertTrue(repository.completeExternalLogin(session.getString("access_token"), null).isSuccess)
        // A second repository instance reads the same stored state, which shows the login was
        // persisted and not only held in memory.
        assertTrue(AuthRepositoryImpl(ApplicationProvider.getApplicationContext()).offlineVerifiedAuthState is AuthState.Authorized)
        // Captured so the test can see the revision change once the session ends.
        val revision = AuthRepositoryImpl.sessionRevision

        StubBackend.start() // a fresh server store: the token is unknown now
        assertEquals(AuthState.Guest, repository.refreshProfileWithRetry())
        assertNull(repository.getAccessToken())
        assertEquals(AuthState.Guest, repository.offlineVerifiedAuthState)
        assertNotEquals(revision, AuthRepositoryImpl.sessionRevision)
    }
}
