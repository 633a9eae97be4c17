/*
 * Captures everything the write confirmation dialog needs. When invoked with a composer and change
 * flags, it renders the dialog by calling ReadWriteScreenKt.showWriteConfirmDialog. All captured
 * values are final and set once in the constructor, so each instance replays the same dialog
 * inputs on every invocation.
 */
package com.dradavia.coodiag.ui.screens.readwrite;

import android.content.Context;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import unnamed.RememberedCoroutineScope;

public final class ReadWriteContentLambda implements Function2 {

    public final PendingWrite pendingWrite;

    public final RememberedCoroutineScope writeCallback;

    public final Context context;

    public final boolean enabled;

    public final String title;

    public final MutableState firstState;

    public final MutableState secondState;

    public final MutableState thirdState;

    public final MutableState fourthState;

    public final MutableState fifthState;

    /**
     * The constructor takes the five states before context, enabled and title, while the dialog
     * call passes context, enabled and title first; keep both orders in mind when adding a
     * parameter.
     */
    public ReadWriteContentLambda(PendingWrite pendingWrite, RememberedCoroutineScope writeCallback, MutableState firstState, MutableState secondState, MutableState thirdState, MutableState fourthState, MutableState fifthState, Context context, boolean enabled, String title) {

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

        // The casts throw ClassCastException if the caller passes anything other than a Composer
        // and an Integer, and a null changed fails when unboxed.
        Composer composer = (Composer) value;
        int intValue = (Integer) changed;
        ReadWriteScreenKt.showWriteConfirmDialog(pendingWrite, writeCallback, context, enabled, title, firstState, secondState, thirdState, fourthState, fifthState, composer, intValue);
        return Unit.INSTANCE;
    }
}
