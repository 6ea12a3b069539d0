package com.jalvevan.android.ui

import androidx.compose.runtime.MutableState

import com.jalvevan.android.domain.VpnServer

import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that captures the screen's state holders so handleMainScreenClick can update them
 * when the click fires.
 */
@Suppress("FunctionName")
fun MainScreenLambda12(
    scope: CoroutineScope,
    query: MutableState<String>,
    showDialog: MutableState<Boolean>,
    target: Any,
    servers: List<VpnServer>,
    isBusy: MutableState<Boolean>,
    error: MutableState<String>,
): () -> Unit = fun() {
    handleMainScreenClick(
        scope,
        query,
        showDialog,
        target,
        servers,
        isBusy,
        error,
    )
}
