package com.jalvevan.android.ui

/**
 * Per-index content type provider; every carousel item reports the same type.
 */
class ServerCarouselTypeLambda(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The content type is always null; the lookup still checks the index.
        items[index]
        return null
    }
}
