package com.dradavia.coodiag.ui.screens.readwrite;

import unnamed.t10;
import unnamed.yk;

/**
 * Chooses by index: 0 renders the confirm title, and every other value, negatives included,
 * renders the body.
 */
public final class ReadWriteSwitchLambda implements t10 {

    public final int index;

    public final PendingWrite pendingWrite;

    public final boolean enabled;

    /**
     * The argument order is pendingWrite, enabled, index, which differs from the field declaration
     * order.
     */
    public ReadWriteSwitchLambda(PendingWrite pendingWrite, boolean enabled, int index) {

        this.index = index;
        this.pendingWrite = pendingWrite;
        this.enabled = enabled;
    }

    @Override
    public final Object invoke(Object value, Object changed) {

        int selectedIndex = index;
        boolean bool = enabled;
        PendingWrite writeConfirm = pendingWrite;
        yk composer = (yk) value;
        int intValue = (Integer) changed;
        switch (selectedIndex) {
            case 0:
                return ReadWriteScreenKt.showWriteConfirmTitle(writeConfirm, bool, composer, intValue);
            default:
                return ReadWriteScreenKt.showWriteConfirmBody(writeConfirm, bool, composer, intValue);
        }
    }
}
