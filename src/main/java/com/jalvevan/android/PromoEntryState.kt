/*
 * Models the promo-code entry flow as idle, submitting, succeeded with days added, or failed with
 * a message.
 */
package com.jalvevan.android

sealed interface PromoEntryState {
    data object Idle : PromoEntryState
    data object Submitting : PromoEntryState
    data class Success(val daysAdded: Int) : PromoEntryState
    data class Error(val message: String) : PromoEntryState
}
