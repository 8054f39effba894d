/*
 * A closed set of serializable route values, where each subtype carries the ids and flags it is
 * opened with.
 */
package com.selnenix.vl.directory

import kotlinx.serialization.Serializable

/**
 * Because it is sealed, an exhaustive when over a route must handle every subtype declared here.
 */
sealed interface DirectoryRoute {
    @Serializable
    data object Categories : DirectoryRoute

    /**
     * Both flags default to false, so callers may omit them.
     */
    @Serializable
    data class Listings(
        val categoryId: Int,
        val categoryName: String,
        val isOfficial: Boolean = false,
        val canEdit: Boolean = false,
    ) : DirectoryRoute

    @Serializable
    data class Detail(val listingId: Int, val viewerUserId: Int) : DirectoryRoute

    @Serializable
    data class CreateListing(
        val categoryId: Int,
        val subcategoryId: Int,
        val userId: Int,
        val editListingId: Int,
        val isOfficial: Boolean = false,
    ) : DirectoryRoute

    @Serializable data object MyListings : DirectoryRoute

    @Serializable data class Moderation(val openListingId: Int) : DirectoryRoute

    @Serializable data class ModerationDetail(val listingId: Int) : DirectoryRoute
}
