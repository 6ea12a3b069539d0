/*
 * Lists family-membership operations, each pairing an API endpoint path with an expected role
 * string.
 */
package com.jalvevan.android.data

enum class FamilyMutation(
    val endpoint: String,
    val expectedRole: String,
) {
    Enable("/api/family/enable", "root"),
    Disable("/api/family/disable", "classic"),
    Join("/api/family/join", "child"),
    Leave("/api/family/leave", "classic"),
}
