/*
 * Four export states, IDLE through SAVING; getEntries returns one list built from values() at
 * class load, in declaration order.
 */
package com.dradavia.coodiag.ui.screens.livedata;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum LiveExportState {
    IDLE,
    RECORDING,
    READY,
    SAVING;

    private static final EnumEntries<LiveExportState> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<LiveExportState> getEntries() {
        return $ENTRIES;
    }
}
