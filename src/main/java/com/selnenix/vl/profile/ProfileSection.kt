/*
 * Profile sections, declared in the same order visibleProfileSections adds them.
 */
package com.selnenix.vl.profile

enum class ProfileSection {
    Contacts,
    Organizations,
    Verification,
    Security,
    Legal,
    Moderation,
}
