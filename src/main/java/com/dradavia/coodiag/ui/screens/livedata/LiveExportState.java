package com.dradavia.coodiag.ui.screens.livedata;

import unnamed.f90;
import unnamed.ix;

/**
 * Declaration order sets the ordinals and the getEntries order, so reordering changes both.
 */
enum LiveExportState {
    IDLE,
    RECORDING,
    READY,
    SAVING;

    private static final ix $ENTRIES = f90.l(values());

    public static ix getEntries() {
        return $ENTRIES;
    }
}
