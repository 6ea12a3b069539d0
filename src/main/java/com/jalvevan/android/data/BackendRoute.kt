/*
 * Names the two backend routes a response can come from.
 */
package com.jalvevan.android.data

enum class BackendRoute {
    Primary,
    Fallback
}
