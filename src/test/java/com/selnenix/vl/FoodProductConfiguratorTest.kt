/*
 * Checks the pure configurator functions against one fixed pizza. The first test covers the
 * initial selection, validation, and option toggling under a single-choice group and a two-item
 * limit. The second covers the unit price and the cart line built from a selection. Each call
 * takes the previous selection value and returns a new one. The test keeps only the returned
 * value, so no state is shared between calls.
 */
package com.selnenix.vl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The choice rules of a configurable product (size, required sauce, up to two toppings) and its price. */
class FoodProductConfiguratorTest {
    /**
     * Variant 1 is the default with no surcharge and variant 2 adds 150. Group 10 is required and
     * single choice. Group 20 allows at most two of its three toppings.
     */
    private val config = FoodAdvancedConfigurationDto(
        variants = listOf(FoodProductVariantDto(1, "30 см", 0, isDefault = true), FoodProductVariantDto(2, "40 см", 150)),
        modifierGroups = listOf(
            FoodModifierGroupDto(10, "Соус", selectionType = "single", isRequired = true,
                options = listOf(FoodModifierOptionDto(101, "Томатный"), FoodModifierOptionDto(102, "Сливочный", 30))),
            FoodModifierGroupDto(20, "Добавки", maxSelected = 2,
                options = listOf(FoodModifierOptionDto(201, "Сыр", 50), FoodModifierOptionDto(202, "Бекон", 70), FoodModifierOptionDto(203, "Грибы", 40))),
        ),
    )
    /**
     * Base price 500 with a 10 percent promotion; only the price test uses the product.
     */
    private val pizza = FoodPublicProductDto(7, 1, null, null, null, "Пицца", null, null, 500, oldPrice = null, ingredients = null,
        calories = null, proteins = null, fats = null, carbs = null, extraImages = emptyList(), advancedConfiguration = config,
        promotion = FoodPromotionDto(1, "−10%", "percentage", 10.0))

    @Test
    fun requiredGroupSingleChoiceAndLimitDecideWhatCanBeOrdered() {
        var selection = FoodProductConfigurator.initialSelection(config)
        assertEquals(1, selection.variantId)
        // Errors are keyed by group id, so the still-empty required sauce group reports under key
        // 10 right after the initial selection.
        assertEquals("Выберите не менее 1", FoodProductConfigurator.validate(config, selection).errorsByGroup[10])

        selection = FoodProductConfigurator.toggleOption(config, selection, 10, 101)
        // In a single-choice group, toggling 102 replaces 101 instead of adding to it.
        selection = FoodProductConfigurator.toggleOption(config, selection, 10, 102)
        assertEquals(listOf(102), selection.modifierOptionIds)
        listOf(201, 202, 203).forEach { selection = FoodProductConfigurator.toggleOption(config, selection, 20, it) }
        // The third topping 203 is not added because group 20 already holds two. The list keeps
        // the order in which options were toggled.
        assertEquals(listOf(102, 201, 202), selection.modifierOptionIds)
        assertTrue(FoodProductConfigurator.validate(config, selection).isValid)
        // An option id that belongs to no group makes the selection invalid even though the
        // required group is satisfied.
        assertFalse(FoodProductConfigurator.validate(config, selection.copy(modifierOptionIds = listOf(102, 999))).isValid)
    }

    @Test
    fun priceAddsTheVariantBeforeThePromotionAndTheOptionsAfter() {
        // The option list is unsorted and repeats 201, to show how duplicates and order are
        // handled.
        val selection = FoodProductSelection(variantId = 2, modifierOptionIds = listOf(201, 102, 201))
        // (500 + 150) − 10% = 585, then sauce 30 and cheese 50 (charged once).
        assertEquals(665, FoodProductConfigurator.unitPrice(pizza, selection))
        val line = FoodProductConfigurator.toCartLine(pizza, selection, quantity = 120)
        // The identity is product id, variant id, then the option ids sorted and without repeats:
        // 201 appears once and 102 comes before 201.
        assertEquals("7:2:102,201", line.identity)
        // A requested quantity of 120 comes back as 99.
        assertEquals(99, line.quantity)
    }
}
