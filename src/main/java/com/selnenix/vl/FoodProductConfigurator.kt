/*
 * Builds, edits, checks and prices a customer's choice of variant and modifier options for a food
 * product, then turns that choice into a cart line. initialSelection seeds the defaults,
 * toggleOption edits the selection within per-group limits, validate checks counts and stale ids,
 * and unitPrice and toCartLine compute prices and a key string. Every function is stateless and
 * takes the configuration on each call; group limits come from effectiveMax. A null configuration
 * means an empty selection, which is always valid and costs the base price.
 */
package com.selnenix.vl

import kotlin.math.max

object FoodProductConfigurator {
    fun initialSelection(configuration: FoodAdvancedConfigurationDto?): FoodProductSelection {
        if (configuration == null) return FoodProductSelection()
        val variantId = configuration.variants
            .firstOrNull { it.isActive && it.isDefault }
            ?.id
        val modifierIds = configuration.modifierGroups
            .filter { it.isActive }
            .flatMap { group ->
                val max = effectiveMax(group)
                group.options
                    .filter { it.isActive && it.isDefault }
                    .sortedBy { it.sortOrder }
                    .take(max)
            }
            .map { it.id }
            .distinct()
            .sorted()
        return FoodProductSelection(variantId, modifierIds)
    }

    fun validate(
        configuration: FoodAdvancedConfigurationDto?,
        selection: FoodProductSelection
    ): FoodSelectionValidation {
        if (configuration == null) return FoodSelectionValidation(isValid = true)
        val activeVariants = configuration.variants.filter { it.isActive }
        val selectedVariant = selection.variantId?.let { id -> activeVariants.firstOrNull { it.id == id } }
        // Branch order matters: when any variant is active, both a missing and a stale id hit the
        // first branch, so the second one fires only when no variant is active but an id is still
        // selected.
        val variantError = when {
            activeVariants.isNotEmpty() && selectedVariant == null -> "Выберите вариант"
            selection.variantId != null && selectedVariant == null -> "Выбранный вариант больше недоступен"
            else -> null
        }
        val activeGroups = configuration.modifierGroups.filter { it.isActive }
        val knownOptions = activeGroups.flatMap { it.options }.filter { it.isActive }.associateBy { it.id }
        // An id that is not an active option of an active group makes the selection invalid, even
        // if every group count passes.
        val hasUnknownOption = selection.modifierOptionIds.any { it !in knownOptions }
        val errors = mutableMapOf<Int, String>()
        activeGroups.forEach { group ->
            val optionIds = group.options.filter { it.isActive }.map { it.id }.toSet()
            // Duplicates are counted once, and isRequired raises the minimum to 1 even when
            // minSelected is 0.
            val count = selection.modifierOptionIds.distinct().count { it in optionIds }
            val min = max(group.minSelected, if (group.isRequired) 1 else 0)
            val max = effectiveMax(group)
            when {
                count < min -> errors[group.id] = "Выберите не менее $min"
                count > max -> errors[group.id] = "Можно выбрать не более $max"
            }
        }
        return FoodSelectionValidation(
            isValid = variantError == null && !hasUnknownOption && errors.isEmpty(),
            errorsByGroup = errors,
            generalError = variantError ?: if (hasUnknownOption) "Состав товара изменился. Выберите добавки заново" else null
        )
    }

    fun toggleOption(
        configuration: FoodAdvancedConfigurationDto,
        selection: FoodProductSelection,
        groupId: Int,
        optionId: Int
    ): FoodProductSelection {
        val group = configuration.modifierGroups.firstOrNull { it.id == groupId && it.isActive }
            ?: return selection
        if (group.options.none { it.id == optionId && it.isActive }) return selection
        val groupOptionIds = group.options.map { it.id }.toSet()
        val next = selection.modifierOptionIds.toMutableSet()
        if (optionId in next) {
            next.remove(optionId)
        } else {
            // In a single-choice group, the current choice is removed before the limit check, so
            // the count drops to 0 and the new option replaces the old one.
            if (group.selectionType == "single") next.removeAll(groupOptionIds)
            val count = next.count { it in groupOptionIds }
            // At the limit, the selection comes back unchanged; with maxSelected 2 and two options
            // chosen, a third toggle is ignored.
            if (count >= effectiveMax(group)) return selection
            next.add(optionId)
        }
        return selection.copy(modifierOptionIds = next.sorted())
    }

    fun unitPrice(
        basePrice: Int,
        configuration: FoodAdvancedConfigurationDto?,
        selection: FoodProductSelection
    ): Int {
        if (configuration == null) return basePrice.coerceAtLeast(0)
        val variantDelta = configuration.variants.firstOrNull { it.id == selection.variantId && it.isActive }?.priceDelta ?: 0
        val optionsById = configuration.modifierGroups
            .flatMap { it.options }
            .filter { it.isActive }
            .associateBy { it.id }
        // Unknown or inactive ids add 0.
        val optionDelta = selection.modifierOptionIds.distinct().sumOf { id -> optionsById[id]?.priceDelta ?: 0 }
        return (basePrice + variantDelta + optionDelta).coerceAtLeast(0)
    }

    fun unitPrice(product: FoodPublicProductDto, selection: FoodProductSelection): Int {
        val configuration = product.advancedConfiguration
        val variantDelta = configuration?.variants?.firstOrNull { it.id == selection.variantId && it.isActive }?.priceDelta ?: 0
        val baseWithDelta = product.regularPrice + variantDelta
        val promotion = product.promotion
        // The discount applies to the price including the variant delta: on 500, percentage 10
        // gives round(450.0) = 450, fixed_amount 100 gives 400, and fixed_price 300 gives min(500,
        // 300) = 300.
        val promoPrice = when (promotion?.discountType) {
            "percentage" -> kotlin.math.round(baseWithDelta * (100.0 - promotion!!.discountValue) / 100.0).toInt()
            "fixed_amount" -> baseWithDelta - promotion!!.discountValue.toInt()
            "fixed_price" -> minOf(baseWithDelta, promotion!!.discountValue.toInt())
            else -> null
        }
        // Without a recognised promotion type, a price that differs from regularPrice is used plus
        // the variant delta; otherwise regularPrice plus the delta is used.
        val basePrice = promoPrice
            ?: if (product.regularPrice != product.price) product.price + variantDelta else baseWithDelta
        val optionsById = configuration
            ?.modifierGroups
            .orEmpty()
            .flatMap { it.options }
            .filter { it.isActive }
            .associateBy { it.id }
        val optionDelta = selection.modifierOptionIds.distinct().sumOf { id -> optionsById[id]?.priceDelta ?: 0 }
        // Only the base price is clamped; option deltas are added afterwards
        return basePrice.coerceAtLeast(0) + optionDelta
    }

    fun identity(productId: Int, selection: FoodProductSelection): String {
        val variant = selection.variantId ?: 0
        val options = selection.modifierOptionIds.distinct().sorted().joinToString(",")
        // Product 7 with no variant and options [5, 3, 5] gives "7:0:3,5", so equal selections in
        // any option order produce the same string.
        return "$productId:$variant:$options"
    }

    fun toCartLine(
        product: FoodPublicProductDto,
        selection: FoodProductSelection,
        quantity: Int = 1
    ): FoodCartLine {
        val configuration = product.advancedConfiguration
        // Name lookups here ignore isActive, unlike pricing; modifierNames keeps selection order
        // and duplicates, while modifierOptionIds is deduplicated and sorted, and quantity is
        // clamped to the range 1 to 99.
        val variant = configuration?.variants?.firstOrNull { it.id == selection.variantId }
        val optionsById = configuration?.modifierGroups.orEmpty().flatMap { it.options }.associateBy { it.id }
        return FoodCartLine(
            identity = identity(product.id, selection),
            productId = product.id,
            variantId = selection.variantId,
            modifierOptionIds = selection.modifierOptionIds.distinct().sorted(),
            productName = product.name,
            variantName = variant?.name,
            modifierNames = selection.modifierOptionIds.mapNotNull { optionsById[it]?.name },
            unitPrice = unitPrice(product, selection),
            quantity = quantity.coerceIn(1, 99)
        )
    }

    private fun effectiveMax(group: FoodModifierGroupDto): Int {
        if (group.selectionType == "single") return 1
        // A null maxSelected falls back to the number of active options; a negative value clamps
        // to 0, which makes toggleOption refuse every addition to that group.
        return (group.maxSelected ?: group.options.count { it.isActive }).coerceAtLeast(0)
    }
}
