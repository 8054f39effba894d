package com.selnenix.vl.profile.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable singletons for ProfileOrganizationsCard.kt.
 */

// Content of the "add organization" button
internal val addOrganizationButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Добавить организацию", style = MaterialTheme.typography.labelLarge)
}

// Restaurant icon tinted with the info color
internal val restaurantIcon: @Composable () -> Unit = { 
    Icon(Icons.Default.Restaurant, contentDescription = "Еда", modifier = Modifier.size(20.dp), tint = ProfileColors.info) 
}

// Edit icon tinted with the secondary text color
internal val editIcon: @Composable () -> Unit = { 
    Icon(Icons.Default.Edit, contentDescription = "Редактировать", modifier = Modifier.size(18.dp), tint = ProfileColors.textSecondary) 
}
