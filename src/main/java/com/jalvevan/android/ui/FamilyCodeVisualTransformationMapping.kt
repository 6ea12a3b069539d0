/*
 * Maps cursor offsets between a raw code and its displayed text, where an optional separator is
 * shown after the fourth character.
 */
package com.jalvevan.android.ui

import androidx.compose.ui.text.input.OffsetMapping

class FamilyCodeVisualTransformationMapping(
    private val hasSeparator: Boolean,
    private val displayed: String,
    private val raw: String,
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int = (
        if (hasSeparator && offset >= 4) {
            (offset + 1).coerceAtMost(displayed.length)
        } else {
            offset
        }
    )

    /**
     * Displayed offset 4 sits before the separator and stays 4, while offset 5 maps back to raw 4.
     */
    override fun transformedToOriginal(offset: Int): Int = (
        if (hasSeparator && offset > 4) {
            (offset - 1).coerceAtMost(raw.length)
        } else {
            offset
        }
    )
}
