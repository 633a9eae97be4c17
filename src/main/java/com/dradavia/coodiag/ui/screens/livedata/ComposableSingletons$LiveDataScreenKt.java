/*
 * Holds four prebuilt composable content blocks for the live data screen. One scoped block only
 * inserts a fixed-height spacer, two scoped blocks show the apply and cancel labels, and one
 * unscoped block shows the live data selection title. The static initializer creates each
 * ComposableBlock once from its body factory, and the getLambda accessors on INSTANCE hand out
 * those same objects. Each public invoke method forwards to a private body, which applies the
 * changed-flag skip test and then emits its content or asks the composer to skip the group.
 */
package com.dradavia.coodiag.ui.screens.livedata;

import com.dradavia.coodiag.R;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import unnamed.BaseModifier;
import unnamed.ComposableBlock;
import unnamed.ContentLambda;
import unnamed.LayoutScope;
import unnamed.ResourceStrings;
import unnamed.RowLayoutScope;
import unnamed.ScopedContentLambda;
import unnamed.Sizing;
import unnamed.TextComposable;
import unnamed.UnitSupport;

public final class ComposableSingletons$LiveDataScreenKt {

    public static final ComposableSingletons$LiveDataScreenKt INSTANCE = new ComposableSingletons$LiveDataScreenKt();

    /**
     * Assigned only in the static initializer; Function3 fields receive a scope, the composer and
     * the flags, while the Function2 field receives just the composer and flags.
     */
    private static Function3 sizedIconContentLambda;
    private static Function3 applyContentLambda;
    private static Function3 cancelContentLambda;
    private static Function2 liveDataSelectTitleContentLambda;

    static {

        ScopedContentLambda sizedIconBodyFactory = new ScopedContentLambda(6);

        // Each block is created eagerly at class load, so the first screen that reads an accessor
        // gets an already built instance.
        sizedIconContentLambda = new ComposableBlock(1696682919, sizedIconBodyFactory, false);

        ScopedContentLambda applyBodyFactory = new ScopedContentLambda(7);

        applyContentLambda = new ComposableBlock(502025288, applyBodyFactory, false);

        ScopedContentLambda cancelBodyFactory = new ScopedContentLambda(8);

        cancelContentLambda = new ComposableBlock(-109243770, cancelBodyFactory, false);

        ContentLambda liveDataSelectTitleBodyFactory = new ContentLambda(4);

        liveDataSelectTitleContentLambda = new ComposableBlock(-1359829599, liveDataSelectTitleBodyFactory, false);
    }

    public static Unit invokeLiveDataSelectTitle(Composer composer, int changed) {

        return liveDataSelectTitleBody(composer, changed);
    }

    public static Unit invokeSizedIcon(LayoutScope icon, Composer composer, int changed) {

        return sizedIconBody(icon, composer, changed);
    }

    public static Unit invokeCancel(RowLayoutScope holder, Composer composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    public static Unit invokeApply(RowLayoutScope holder, Composer composer, int changed) {

        return applyBody(holder, composer, changed);
    }

    private static final Unit sizedIconBody(LayoutScope icon, Composer composer, int changed) {

        // getClass() serves as a null check on the scope, throwing NullPointerException before the
        // flags are read; the scope value is not used otherwise.
        icon.getClass();

        // With bits 0x11, only flags with bit 4 set and bit 0 clear permit skipping: changed 16
        // yields 16 and may skip, 17 yields 17 and runs.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        // Renders only when the composer reports a change; otherwise the group is skipped
        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            // Emits no text, just a spacer whose modifier comes from Sizing.height applied to the
            // base modifier with 24, so the block reserves vertical room.
            UnitSupport.spacer(composer, Sizing.height(BaseModifier.INSTANCE, 24.f));

        } else {

            // Keeps what this group produced earlier rather than composing the spacer again.
            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit applyBody(RowLayoutScope holder, Composer composer, int changed) {

        // Same null check and skip test as sizedIconBody; the body then renders the apply label.
        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.apply, composer);

            // Only the string and the composer are meaningful arguments; the remaining ones are
            // null, zero or false.
            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit cancelBody(RowLayoutScope holder, Composer composer, int changed) {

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


    private static final Unit liveDataSelectTitleBody(Composer composer, int changed) {

        // Unscoped bodies test the low two bits instead: changed 2 gives 2 and may skip, while 0,
        // 1 or 3 force the title to be emitted.
        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.live_data_select_title, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    /**
     * Accessors return the shared static blocks, so repeated calls yield the same object rather
     * than a new lambda.
     */
    public final Function3 getLambda$_109243770$app() {
        return cancelContentLambda;
    }


    public final Function2 getLambda$_1359829599$app() {
        return liveDataSelectTitleContentLambda;
    }


    public final Function3 getLambda$1696682919$app() {
        return sizedIconContentLambda;
    }


    public final Function3 getLambda$502025288$app() {
        return applyContentLambda;
    }
}
