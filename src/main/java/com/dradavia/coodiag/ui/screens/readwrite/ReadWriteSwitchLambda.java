/*
 * Renders one part of the write confirmation, picked by the index fixed at construction. Index 0
 * shows the title through showWriteConfirmTitle, and every other index shows the body through
 * showWriteConfirmBody.
 */
package com.dradavia.coodiag.ui.screens.readwrite;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReadWriteSwitchLambda implements Function2 {

    public final int index;

    public final PendingWrite pendingWrite;

    public final boolean enabled;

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
        Composer composer = (Composer) value;
        int intValue = (Integer) changed;
        // Any index other than 0, including negative ones, falls to the body branch; for example
        // index 1 renders showWriteConfirmBody with the same pendingWrite and enabled values.
        switch (selectedIndex) {
            case 0:
                ReadWriteScreenKt.showWriteConfirmTitle(writeConfirm, bool, composer, intValue);
                return Unit.INSTANCE;
            default:
                ReadWriteScreenKt.showWriteConfirmBody(writeConfirm, bool, composer, intValue);
                return Unit.INSTANCE;
        }
    }
}
