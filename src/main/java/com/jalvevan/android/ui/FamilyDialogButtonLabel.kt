/*
 * Returns row content for a button, a semibold 14sp text that shows an ellipsis in place of the
 * label while busy.
 */
package com.jalvevan.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Suppress("FunctionName")
fun FamilyDialogButtonLabel(
    busy: Boolean,
    label: String,
): @Composable RowScope.() -> Unit = {
    Text(
        text = if (busy) "…" else label,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
