package com.jalvevan.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.jalvevan.android.AppState

/**
 * Returns a composable body that passes every captured callback, both change masks, the composer
 * and its force flag straight to buildMainScreenContent.
 */
@Suppress("FunctionName")
fun MainScreenLambda114(
    state: AppState,
    onSelect: (String) -> Unit,
    onDismiss: (String) -> Unit,
    onCopy: (String) -> Unit,
    onConnect: () -> Unit,
    onToggle: () -> Unit,
    onSave: (String) -> Unit,
    onEdit: (FamilyControl) -> Unit,
    onDelete: (FamilyControl) -> Unit,
    content: @Composable () -> Unit,
    onRefresh: (String) -> Unit,
    onOpen: () -> Unit,
    changed: Int,
    forceRefresh: Int,
): (Composer, Int) -> Unit = { composer, force ->
    buildMainScreenContent(
        state,
        onSelect,
        onDismiss,
        onCopy,
        onConnect,
        onToggle,
        onSave,
        onEdit,
        onDelete,
        content,
        onRefresh,
        onOpen,
        changed,
        forceRefresh,
        composer,
        force,
    )
}
