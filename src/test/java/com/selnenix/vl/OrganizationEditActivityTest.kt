/*
 * Drives the organization editor against the stub backend. The first test signs in, creates an
 * organization through the form, renames it, and reads each result back through
 * AuthRepositoryImpl. The second test checks that a blank name is stopped on the screen. The
 * editor is started by class name, and its mode and target come as Intent extras.
 */
package com.selnenix.vl

import android.content.Intent
import com.selnenix.vl.auth.AuthRepositoryImpl
import com.selnenix.vl.launch.AppHost
import com.selnenix.vl.stubs.backend.AuthBackend
import com.selnenix.vl.stubs.backend.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp")
class OrganizationEditActivityTest {
    private val host = AppHost()
    /**
     * Lazy, so the repository is built on host.app only when a test first uses it.
     */
    private val repository by lazy { AuthRepositoryImpl(host.app) }

    private fun editor() = Intent().setClassName(host.app, "com.selnenix.vl.OrganizationEditActivity")

    @Test
    fun createThenRenameOrganization() {
        val session = AuthBackend.current!!.signIn("79990000001")
        assertTrue(repository.completeExternalLogin(session.getString("access_token"), session.getString("refresh_token")).isSuccess)
        host.start(editor().putExtra("organization_mode", "create"))
        host.type("Название", "ООО Ромашка")
        host.type("ИНН", "2540000001")
        host.tap("Сохранить")
        // A successful save in create mode ends the editor: either the host has no activity left
        // or the current one is finishing.
        assertTrue(host.activity == null || host.activity!!.isFinishing)
        val created = repository.fetchUserOrganizations().single()
        assertEquals("ООО Ромашка" to "2540000001", created.name to created.inn)

        host.start(editor().putExtra("organization_mode", "edit").putExtra("organization_id", created.id).putExtra("organization_name", created.name))
        // In edit mode the field is found by its prefilled text, the organization_name extra,
        // rather than by the "Название" label used in create mode.
        host.type("ООО Ромашка", "ООО Ромашка и К")
        host.tap("Сохранить")
        assertEquals("ООО Ромашка и К", repository.fetchUserOrganizations().single().name)
    }

    @Test
    fun blankNameIsNotSent() {
        host.start(editor())
        val shown = host.tap("Сохранить")
        assertTrue(shown, "Укажите название организации" in shown)
        // No one is signed in here. The check is that the validation message shows and that no
        // request path ending in /organizations reaches the stub.
        assertTrue(StubBackend.received.none { it.path.endsWith("/organizations") })
    }
}
