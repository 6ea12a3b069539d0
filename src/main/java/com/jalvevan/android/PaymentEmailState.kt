/*
 * Hidden, editing with an exec URL and optional error, or launching; error defaults to null.
 */
package com.jalvevan.android

sealed interface PaymentEmailState {
    data object Hidden : PaymentEmailState
    data class Editing(val execUrl: String, val error: String? = null) : PaymentEmailState
    data object Launching : PaymentEmailState
}
