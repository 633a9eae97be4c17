/*
 * Lists three read/write families; getEntries returns one list built from values() when the enum
 * loads.
 */
package com.dradavia.coodiag.ui.screens.readwrite;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum ReadWriteFamily {
    M3C,
    M4C,
    MSE8;

    private static final EnumEntries<ReadWriteFamily> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<ReadWriteFamily> getEntries() {
        return $ENTRIES;
    }
}
