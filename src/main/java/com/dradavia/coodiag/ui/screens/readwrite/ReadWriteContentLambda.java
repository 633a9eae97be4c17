package com.dradavia.coodiag.ui.screens.readwrite;

import android.content.Context;

import unnamed.dl0;
import unnamed.t10;
import unnamed.xo;
import unnamed.yk;

/**
 * Captures everything the write-confirm dialog needs at construction. All fields are final, so any
 * changed value needs a new instance.
 */
public final class ReadWriteContentLambda implements t10 {

    public final PendingWrite pendingWrite;

    public final xo writeCallback;

    public final Context context;

    public final boolean enabled;

    public final String title;

    public final dl0 firstState;

    public final dl0 secondState;

    public final dl0 thirdState;

    public final dl0 fourthState;

    public final dl0 fifthState;

    /**
     * The constructor takes the five states before context, enabled and title, but invoke passes
     * them after. Keep both orders straight.
     */
    public ReadWriteContentLambda(PendingWrite pendingWrite, xo writeCallback, dl0 firstState, dl0 secondState, dl0 thirdState, dl0 fourthState, dl0 fifthState, Context context, boolean enabled, String title) {

        this.pendingWrite = pendingWrite;
        this.writeCallback = writeCallback;
        this.context = context;
        this.enabled = enabled;
        this.title = title;
        this.firstState = firstState;
        this.secondState = secondState;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
    }

    @Override
    public final Object invoke(Object value, Object changed) {

        yk composer = (yk) value;
        int intValue = (Integer) changed;
        return ReadWriteScreenKt.showWriteConfirmDialog(pendingWrite, writeCallback, context, enabled, title, firstState, secondState, thirdState, fourthState, fifthState, composer, intValue);
    }
}
