/*
 * Immutable value holder for one directory subcategory; equality compares all five fields.
 */
package com.selnenix.vl

data class DirectorySubcategoryDto(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val slug: String,
    val sortOrder: Int,
)
