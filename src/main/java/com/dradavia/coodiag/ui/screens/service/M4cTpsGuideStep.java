package com.dradavia.coodiag.ui.screens.service;

import unnamed.EnumEntryList;
import unnamed.EnumEntryLists;

/**
 * Declaration order fixes ordinals and getEntries order: IDLE first, COLD_START second.
 */
enum M4cTpsGuideStep {
    IDLE,
    COLD_START;

    private static final EnumEntryList $ENTRIES = EnumEntryLists.of(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
