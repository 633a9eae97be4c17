package com.dradavia.coodiag.ui.screens.livedata

import androidx.compose.runtime.MutableState

// Row click: a selected PID is removed from the pending selection, an unselected one is added.
internal class PidToggleAction(
    private val checked: Boolean,
    private val pidKey: String,
    private val tempSelectionDelegate: MutableState<Any?>
) : () -> Unit {
    /**
     * The checked value is fixed when this action is created, so PidListItem replaces it whenever
     * checked or pidKey changes.
     */
    override fun invoke() {
        val selectionState = tempSelectionDelegate
        setLiveDataSelectionDialogSelection(
            selectionState,
            if (checked) {
                liveDataSelectionDialogSelection(selectionState) - pidKey
            } else {
                liveDataSelectionDialogSelection(selectionState) + pidKey
            }
        )
    }
}
