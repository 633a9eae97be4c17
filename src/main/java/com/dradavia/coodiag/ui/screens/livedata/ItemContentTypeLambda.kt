package com.dradavia.coodiag.ui.screens.livedata

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * Resolves content type by index; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
