package com.dradavia.coodiag.ui.screens.livedata

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import com.dradavia.coodiag.core.livedata.LiveDataValue

private class LiveDataItemContent(
    private val items: List<*>,
    private val isEnglish: Boolean
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ): Unit {
        var dirtyFlags = changed
        // If the 6 mask is zero, item's change state is unknown, so record 4 if it changed or 2 if
        // not.
        if ((changed and 6) == 0) {
            dirtyFlags = changed or if (composer.changed(item)) 4 else 2
        }
        if ((changed and 48) == 0) {
            // Same for index under the 48 mask: 32 if changed, 16 if not.
            dirtyFlags = dirtyFlags or if (composer.changed(index)) 32 else 16
        }
        if (composer.shouldExecute((dirtyFlags and 147) != 146, dirtyFlags and 1)) {
            // Throws if the element at index is not a LiveDataValue.
            val value = items[index] as LiveDataValue
            composer.startReplaceableGroup(-1536398319)
            LiveDataRow(value, isEnglish, composer, 0)
            DividerLine(composer, 0)
            composer.endReplaceableGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
