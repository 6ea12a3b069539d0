/*
 * Orders pairs only by their Int second value; the first element is ignored.
 */
package com.jalvevan.android.vpn

import java.util.Comparator

class PairSecondComparator : Comparator<Pair<*, Int>> {
    /**
     * Pairs with equal second values compare as 0, whatever their first elements are.
     */
    override fun compare(a: Pair<*, Int>, b: Pair<*, Int>): Int = compareValues(a.second, b.second)
}
