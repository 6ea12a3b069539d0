/*
 * Either a backend response or a network failure without one.
 */
package com.jalvevan.android.data

sealed interface BackendTransportResult {
    data class Response(val value: BackendResponse) : BackendTransportResult

    data object NetworkError : BackendTransportResult
}
