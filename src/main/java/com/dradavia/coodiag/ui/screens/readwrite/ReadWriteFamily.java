package com.dradavia.coodiag.ui.screens.readwrite;

import unnamed.f90;
import unnamed.ix;

/**
 * Declaration order sets the ordinals (M3C 0, M4C 1, MSE8 2) and the getEntries order.
 */
enum ReadWriteFamily {
    M3C,
    M4C,
    MSE8;

    private static final ix $ENTRIES = f90.l(values());

    public static ix getEntries() {
        return $ENTRIES;
    }
}
