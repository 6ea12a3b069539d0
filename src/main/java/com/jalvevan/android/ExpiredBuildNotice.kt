/*
 * Immutable value: a generation number plus an optional, possibly null, APK URL.
 */
package com.jalvevan.android

data class ExpiredBuildNotice(
    val generation: Long,
    val apkUrl: String?,
)
