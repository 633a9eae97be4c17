package com.dradavia.coodiag.ui.screens.diagnosis;

import com.dradavia.coodiag.R;

import unnamed.el;
import unnamed.f1;
import unnamed.i01;
import unnamed.je1;
import unnamed.o90;
import unnamed.ph1;
import unnamed.t10;
import unnamed.u10;
import unnamed.ya;
import unnamed.yk;
import unnamed.zj;

/**
 * Holds the four dialog content lambdas for the diagnosis screen. They are built once in the
 * static initializer and shared by every caller.
 */
public final class ComposableSingletons$DiagnosisScreenKt {

    public static final ComposableSingletons$DiagnosisScreenKt INSTANCE = new ComposableSingletons$DiagnosisScreenKt();

    private static u10 deleteContentLambda;
    private static u10 cancelContentLambda;
    private static t10 clearTitleContentLambda;
    private static t10 clearTextContentLambda;

    static {

        f1 deleteBodyFactory = new f1(4);

        // The integer is a fixed key for this lambda. The matching getter's name repeats it, with
        // a leading underscore for the minus sign, so keep both in step.
        deleteContentLambda = new zj(-1454056451, deleteBodyFactory, false);

        f1 cancelBodyFactory = new f1(5);

        cancelContentLambda = new zj(-1610036993, cancelBodyFactory, false);

        ya clearTitleBodyFactory = new ya(2);

        clearTitleContentLambda = new zj(479938052, clearTitleBodyFactory, false);

        ya clearTextBodyFactory = new ya(3);

        clearTextContentLambda = new zj(401947781, clearTextBodyFactory, false);
    }

    public static ph1 invokeClearText(yk composer, int changed) {

        return clearTextBody(composer, changed);
    }

    public static ph1 invokeDelete(i01 holder, yk composer, int changed) {

        return deleteBody(holder, composer, changed);
    }

    public static ph1 invokeClearTitle(yk composer, int changed) {

        return clearTitleBody(composer, changed);
    }

    public static ph1 invokeCancel(i01 holder, yk composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    private static final ph1 clearTextBody(yk composer, int changed) {

        // Without a holder parameter, only the low two bits decide. Changed 2 gives false, while
        // 0, 1 or 3 give true.
        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        // Renders only when the composer reports a change; otherwise the group is skipped
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.diagnosis_clear_text, el1);

            // 262142 is 0x3FFFE: bits 1 to 17 set and bit 0 clear. The same value goes to every
            // text call in these files.
            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    private static final ph1 clearTitleBody(yk composer, int changed) {

        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.diagnosis_clear_title, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    private static final ph1 deleteBody(i01 holder, yk composer, int changed) {

        // Throws NullPointerException on a null holder before anything is drawn. The holder is not
        // read otherwise.
        holder.getClass();

        // Tests bits 0 and 4. Only when bit 4 is set and bit 0 is clear is this false, e.g. 16 or
        // 48; 17 stays true.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.delete, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    private static final ph1 cancelBody(i01 holder, yk composer, int changed) {

        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.cancel, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    public final u10 getLambda$_1454056451$app() {
        return deleteContentLambda;
    }


    public final u10 getLambda$_1610036993$app() {
        return cancelContentLambda;
    }


    public final t10 getLambda$401947781$app() {
        return clearTextContentLambda;
    }


    public final t10 getLambda$479938052$app() {
        return clearTitleContentLambda;
    }
}
