/*
 * Holds two prebuilt row-scoped composable blocks for the read/write screen, one showing the
 * confirm write label and one showing cancel. The static initializer creates both ComposableBlock
 * instances once and the getLambda accessors return them. The invoke methods route to private
 * bodies, which check the changed flags before rendering text or skipping the group.
 */
package com.dradavia.coodiag.ui.screens.readwrite;

import com.dradavia.coodiag.R;

import androidx.compose.runtime.Composer;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import unnamed.ComposableBlock;
import unnamed.ResourceStrings;
import unnamed.RowLayoutScope;
import unnamed.ScopedContentLambda;
import unnamed.TextComposable;

public final class ComposableSingletons$ReadWriteScreenKt {

    public static final ComposableSingletons$ReadWriteScreenKt INSTANCE = new ComposableSingletons$ReadWriteScreenKt();

    /**
     * Both are assigned only in the static initializer and read only through the accessors below.
     */
    private static Function3 confirmWriteContentLambda;
    private static Function3 cancelContentLambda;

    static {

        ScopedContentLambda confirmWriteBodyFactory = new ScopedContentLambda(9);

        confirmWriteContentLambda = new ComposableBlock(-1844211479, confirmWriteBodyFactory, false);

        ScopedContentLambda cancelBodyFactory = new ScopedContentLambda(10);

        cancelContentLambda = new ComposableBlock(-1371871833, cancelBodyFactory, false);
    }

    public static Unit invokeConfirmWrite(RowLayoutScope holder, Composer composer, int changed) {

        return confirmWriteBody(holder, composer, changed);
    }

    public static Unit invokeCancel(RowLayoutScope holder, Composer composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    private static final Unit cancelBody(RowLayoutScope holder, Composer composer, int changed) {

        // getClass() throws NullPointerException on a null scope, so a missing holder fails before
        // any rendering; the scope is otherwise unused.
        holder.getClass();

        // Skipping is allowed only when changed & 0x11 equals 16, for example changed 16; changed
        // 17 or 0 forces the label to render.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        // Renders only when the composer reports a change; otherwise the group is skipped
        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            String text = ResourceStrings.stringResource(R.string.cancel, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    private static final Unit confirmWriteBody(RowLayoutScope holder, Composer composer, int changed) {

        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        if (composer.shouldExecute(notSkipping, shouldExecuteChanged)) {

            // Resolves the confirm write label through the composer and passes it as the only
            // non-default text argument.
            String text = ResourceStrings.stringResource(R.string.read_write_confirm_write, composer);

            TextComposable.text(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 262142);

        } else {

            composer.skipToGroupEnd();
        }

        return Unit.INSTANCE;
    }


    public final Function3 getLambda$_1371871833$app() {
        return cancelContentLambda;
    }


    public final Function3 getLambda$_1844211479$app() {
        return confirmWriteContentLambda;
    }
}
