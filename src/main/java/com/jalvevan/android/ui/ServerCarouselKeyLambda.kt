/*
 * Adapts a two-argument key function to an index-only lookup over items.
 */
package com.jalvevan.android.ui

class ServerCarouselKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
