package com.dradavia.coodiag.ui.screens.livedata

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    /**
     * Maps an index to the key of items[index]; the index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
