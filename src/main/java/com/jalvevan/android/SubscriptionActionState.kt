package com.jalvevan.android

/** Progress of a manual subscription-status refresh started from the status row. */
sealed interface SubscriptionActionState {
    data object Idle : SubscriptionActionState
    data object Refreshing : SubscriptionActionState
    /** The refresh produced no live result; message is the text shown under the row. */
    data class Error(val message: String) : SubscriptionActionState
}
