/*
 * Checkbox callback for one PID row: checking adds pidKey to the pending dialog selection and
 * unchecking removes it, and the resulting set is written back into the same shared state.
 */
package com.dradavia.coodiag.ui.screens.livedata

import androidx.compose.runtime.MutableState

internal class PidCheckedChangeAction(
    private val pidKey: String,
    private val tempSelectionDelegate: MutableState<Any?>
) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        val checked = p1
        val selectionState = tempSelectionDelegate
        setLiveDataSelectionDialogSelection(
            selectionState,
            if (checked) {
                liveDataSelectionDialogSelection(selectionState) + pidKey
            } else {
                liveDataSelectionDialogSelection(selectionState) - pidKey
            }
        )
    }
}
