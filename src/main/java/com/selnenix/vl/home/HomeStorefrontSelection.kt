/*
 * Picks one storefront choice by falling through priorities, taking the first list match at each
 * step.
 */
package com.selnenix.vl.home

import com.selnenix.vl.FoodSellerHomeStorefrontChoiceDto

/**
 * A null saved id skips the first step; returns null only when choices is empty.
 */
internal fun chooseHomeStorefront(
    choices: List<FoodSellerHomeStorefrontChoiceDto>,
    savedOrganizationId: Int?,
): FoodSellerHomeStorefrontChoiceDto? =
    choices.firstOrNull { savedOrganizationId != null && it.organizationId == savedOrganizationId }
        ?: choices.firstOrNull { it.isActive && it.isOpen }
        ?: choices.firstOrNull { it.isActive }
        ?: choices.firstOrNull()
