/*
 * Two roles a device can take in a family setup: Primary or Child.
 */
package com.jalvevan.android.ui

enum class FamilyDeviceRole {
    Primary,
    Child
}
