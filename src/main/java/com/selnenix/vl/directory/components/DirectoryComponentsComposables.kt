/*
 * Holds slot lambdas shared across directory components: a call icon, a promoted badge label and a
 * retry label, all coloured from DirectoryColors.
 */
package com.selnenix.vl.directory.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object DirectoryComponentsComposables {
    val callIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Call, contentDescription = "Позвонить", tint = DirectoryColors.info)
    }

    /**
     * The padding sits inside the text's own bounds, so the laid-out label grows by 14dp in width
     * and 6dp in height around the 11sp bold text.
     */
    val promotedText: @Composable () -> Unit = {
        Text(
            "Продвигается",
            color = DirectoryColors.promoted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
        )
    }

    /**
     * The RowScope receiver fits a button content slot, and the explicit onInfo colour overrides
     * the content colour the button would otherwise supply.
     */
    val repeatText: @Composable RowScope.() -> Unit = {
        Text("Повторить", color = DirectoryColors.onInfo)
    }
}
