package com.jalvevan.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Returns a composable body that hands the dialog arguments, both changed masks and the composer
 * to buildMainScreenDialog.
 */
@Suppress("FunctionName")
fun MainScreenLambda27(
    title: String,
    subtitle: String,
    enabled: Boolean,
    label: String,
    busy: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
    changed: Int,
    changed1: Int,
): (Composer, Int) -> Unit = { composer, force ->
    buildMainScreenDialog(title, subtitle, enabled, label, busy, onConfirm, onDismiss, content, changed, changed1, composer, force)
}
