package com.dradavia.coodiag.ui.screens.readwrite;

import com.dradavia.coodiag.R;

import unnamed.el;
import unnamed.f1;
import unnamed.i01;
import unnamed.je1;
import unnamed.o90;
import unnamed.ph1;
import unnamed.u10;
import unnamed.yk;
import unnamed.zj;

/**
 * Holds the write-confirm and cancel labels for the read/write screen, each created once when the
 * class loads.
 */
public final class ComposableSingletons$ReadWriteScreenKt {

    public static final ComposableSingletons$ReadWriteScreenKt INSTANCE = new ComposableSingletons$ReadWriteScreenKt();

    private static u10 confirmWriteContentLambda;
    private static u10 cancelContentLambda;

    static {

        f1 confirmWriteBodyFactory = new f1(9);

        // Key -1844211479 must match the getter getLambda$_1844211479$app, where the underscore
        // stands for the minus sign.
        confirmWriteContentLambda = new zj(-1844211479, confirmWriteBodyFactory, false);

        f1 cancelBodyFactory = new f1(10);

        cancelContentLambda = new zj(-1371871833, cancelBodyFactory, false);
    }

    public static ph1 invokeConfirmWrite(i01 holder, yk composer, int changed) {

        return confirmWriteBody(holder, composer, changed);
    }

    public static ph1 invokeCancel(i01 holder, yk composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    private static final ph1 cancelBody(i01 holder, yk composer, int changed) {

        // Fails with NullPointerException on a null holder. The holder is not otherwise read.
        holder.getClass();

        // Mask 0x11 tests bits 0 and 4: changed 16 gives false, while 0 or 17 give true.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        // Renders only when the composer reports a change; otherwise the group is skipped
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.cancel, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    private static final ph1 confirmWriteBody(i01 holder, yk composer, int changed) {

        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            // This has the same call shape as cancelBody; only the string resource differs.
            String text = o90.t(R.string.read_write_confirm_write, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    public final u10 getLambda$_1371871833$app() {
        return cancelContentLambda;
    }


    public final u10 getLambda$_1844211479$app() {
        return confirmWriteContentLambda;
    }
}
