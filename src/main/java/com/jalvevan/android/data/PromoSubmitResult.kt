/*
 * Closed set of promo submission outcomes. Only Success carries data (the number of days added),
 * and every other case is a singleton.
 */
package com.jalvevan.android.data

sealed interface PromoSubmitResult {
    data class Success(val daysAdded: Int) : PromoSubmitResult
    data object InvalidPromo : PromoSubmitResult
    data object AlreadyUsed : PromoSubmitResult
    data object SelfReferral : PromoSubmitResult
    data object NoActiveAccess : PromoSubmitResult
    data object NetworkError : PromoSubmitResult
}
