/*
 * Holds a backend HTTP status and body, plus the route that served it.
 */
package com.jalvevan.android.data

data class BackendResponse(
    val code: Int,
    val body: String,
    val usedFailover: Boolean,
    val route: BackendRoute
)
