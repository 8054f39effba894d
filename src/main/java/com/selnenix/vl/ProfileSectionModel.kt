/*
 * Defines the closed set of section kinds a profile screen can list, each an immutable data class;
 * because the interface is sealed, a when over these sections can cover every kind without an else
 * branch.
 */
package com.selnenix.vl

sealed interface ProfileSectionModel {
    data class Identity(
        val displayName: String,
        val loginLabel: String,
        val avatarUrl: String?
    ) : ProfileSectionModel

    data class Passport(
        val summary: String,
        val fullValue: String,
        val issuer: String,
        val issueDate: String,
        val code: String
    ) : ProfileSectionModel

    data class Contacts(
        val phone: String,
        val email: String,
        val deliveryAddress: String
    ) : ProfileSectionModel

    data class Address(
        val summary: String,
        val region: String,
        val fullAddress: String
    ) : ProfileSectionModel

    data class Balance(
        val total: Int,
        val operations: List<TokenOperation>
    ) : ProfileSectionModel

    /**
     * Both flags default to false, so an Access built without arguments turns on neither
     * moderation view.
     */
    data class Access(
        val showDirectoryModeration: Boolean = false,
        val showCarpoolModeration: Boolean = false
    ) : ProfileSectionModel

    /**
     * Not a section itself, since it does not implement ProfileSectionModel; it appears only
     * inside Balance.operations, and it keeps amount as text rather than a number.
     */
    data class TokenOperation(
        val date: String,
        val time: String,
        val amount: String,
        val description: String
    )
}
