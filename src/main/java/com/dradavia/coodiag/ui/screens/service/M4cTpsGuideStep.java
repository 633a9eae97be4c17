/*
 * Defines two guide steps, IDLE and COLD_START. getEntries returns one list of both steps, built
 * once from values().
 */
package com.dradavia.coodiag.ui.screens.service;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum M4cTpsGuideStep {
    IDLE,
    COLD_START;

    private static final EnumEntries<M4cTpsGuideStep> $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<M4cTpsGuideStep> getEntries() {
        return $ENTRIES;
    }
}
