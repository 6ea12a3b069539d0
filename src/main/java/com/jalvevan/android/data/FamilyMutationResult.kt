/*
 * Represents the outcome of a family mutation: success, a server rejection with its error, a
 * network failure, or a malformed reply.
 */
package com.jalvevan.android.data

sealed interface FamilyMutationResult {
    data object Success : FamilyMutationResult

    data class Rejected(
        val error: FamilyMutationError,
    ) : FamilyMutationResult

    data object NetworkError : FamilyMutationResult

    data object ProtocolError : FamilyMutationResult
}
