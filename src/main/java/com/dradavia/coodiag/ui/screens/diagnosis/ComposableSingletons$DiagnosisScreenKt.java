/*
 * Holds four prebuilt composable content blocks for the diagnosis screen. Two are row-scoped and
 * show the delete and cancel labels, and two are unscoped and show the clear title and clear text
 * strings. The static initializer wraps each body factory in a ComposableBlock once, and callers
 * reach those shared instances through the getLambda accessors on INSTANCE. Each public invoke
 * method forwards to a private body. That body checks the changed flags, then either resolves a
 * string resource and renders it as text or tells the composer to skip its group.
 */
package com.dradavia.coodiag.ui.screens.diagnosis;

import com.dradavia.coodiag.R;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import unnamed.ComposableBlock;
import unnamed.ContentLambda;
import unnamed.ResourceStrings;
import unnamed.RowLayoutScope;
import unnamed.ScopedContentLambda;
import unnamed.TextComposable;

public final class ComposableSingletons$DiagnosisScreenKt {

    /**
     * Single shared instance through which the getLambda accessors are reached; the fields they
     * return are static, so every caller gets the same block objects.
     */
    public static final ComposableSingletons$DiagnosisScreenKt INSTANCE = new ComposableSingletons$DiagnosisScreenKt();

    /**
     * Assigned only in the static initializer below; the Function3 fields take a row scope plus
     * composer and flags, the Function2 fields only composer and flags.
     */
    private static Function3 deleteContentLambda;
    private static Function3 cancelContentLambda;
    private static Function2 clearTitleContentLambda;
    private static Function2 clearTextContentLambda;

    static {

        ScopedContentLambda deleteBodyFactory = new ScopedContentLambda(4);

        // The number passed here is the same one that appears in the matching getLambda accessor
        // name, which is how each accessor pairs with its field.
        deleteContentLambda = new ComposableBlock(-1454056451, deleteBodyFactory, false);

        ScopedContentLambda cancelBodyFactory = new ScopedContentLambda(5);

        cancelContentLambda = new ComposableBlock(-1610036993, cancelBodyFactory, false);

        ContentLambda clearTitleBodyFactory = new ContentLambda(2);

        clearTitleContentLambda = new ComposableBlock(479938052, clearTitleBodyFactory, false);

        ContentLambda clearTextBodyFactory = new ContentLambda(3);

        clearTextContentLambda = new ComposableBlock(401947781, clearTextBodyFactory, false);
    }

    public static Unit invokeClearText(Composer composer, int changed) {

        return clearTextBody(composer, changed);
    }

    public static Unit invokeDelete(RowLayoutScope holder, Composer composer, int changed) {

        return deleteBody(holder, composer, changed);
    }

    public static Unit invokeClearTitle(Composer composer, int changed) {

        return clearTitleBody(composer, changed);
    }

    public static Unit invokeCancel(RowLayoutScope holder, Composer composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    private static final Unit clearTextBody(Composer composer, int changed) {

        // notSkipping is false only when the low two bits of changed equal 2; for example changed
        // 2 gives 2 & 3 = 2 and allows a skip, while changed 0 or 3 forces execution.
        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        // Renders only when the composer reports a change; otherwise the group is skipped
        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.diagnosis_clear_text, composer);

            // Only the resolved string and the composer carry values into the text call; every
            // other argument is null, zero or false.
            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            // Leaves the previously composed content of this group in place instead of emitting
            // the text again.
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit clearTitleBody(Composer composer, int changed) {

        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.diagnosis_clear_title, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit deleteBody(RowLayoutScope holder, Composer composer, int changed) {

        // getClass() is called only for its side effect: a null holder throws NullPointerException
        // here before any composition work, and the holder is otherwise unused.
        holder.getClass();

        // Scoped bodies test bits 0x11 instead of 3, so notSkipping is false only when bit 4 is
        // set and bit 0 is clear; changed 16 gives 16 and may skip, while 17 or 1 forces
        // execution.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.delete, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit cancelBody(RowLayoutScope holder, Composer composer, int changed) {

        // Same null check and skip test as deleteBody; only the string resource differs.
        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.cancel, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    /**
     * Returns the shared delete-label block built at class load; repeated calls return the same
     * object.
     */
    public final Function3 getLambda$_1454056451$app() {
        return deleteContentLambda;
    }


    public final Function3 getLambda$_1610036993$app() {
        return cancelContentLambda;
    }


    public final Function2 getLambda$401947781$app() {
        return clearTextContentLambda;
    }


    public final Function2 getLambda$479938052$app() {
        return clearTitleContentLambda;
    }
}
