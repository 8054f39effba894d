/*
 * Shows the create or rename category dialog while a sheet is set and draws nothing when it is
 * null. Opening and closing therefore follow only the sheet value the caller passes in.
 */
package com.selnenix.vl.food_seller.products.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.selnenix.vl.FoodSellerCategoryDto
import com.selnenix.vl.food_seller.products.CategorySheet

/**
 * Окно создания или переименования категории. Закрывает его view model (после успешного запроса),
 * поэтому при ошибке введённое название остаётся.
 */
@Composable
internal fun CategorySheetHost(
    sheet: CategorySheet?,
    isSaving: Boolean,
    onCreate: (String) -> Unit,
    onRename: (FoodSellerCategoryDto, String) -> Unit,
    onClose: () -> Unit,
) {
    if (sheet == null) return
    // The state is keyed on sheet, so moving from Create to Rename, or to another category, resets
    // the field. Rename starts from the category's current name and Create starts empty.
    var name by remember(sheet) { mutableStateOf((sheet as? CategorySheet.Rename)?.category?.name.orEmpty()) }
    // Save stays disabled for a blank name or while isSaving, so a second request cannot start
    // during a running one.
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (sheet is CategorySheet.Rename) "Переименовать категорию" else "Новая категория") },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, singleLine = true, label = { Text("Название категории") })
        },
        confirmButton = {
            TextButton(
                enabled = !isSaving && name.isNotBlank(),
                onClick = {
                    when (sheet) {
                        is CategorySheet.Rename -> onRename(sheet.category, name.trim())
                        // Both branches send the trimmed name, so "  Soup " goes out as "Soup".
                        CategorySheet.Create -> onCreate(name.trim())
                    }
                },
            ) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Отмена") } },
    )
}
