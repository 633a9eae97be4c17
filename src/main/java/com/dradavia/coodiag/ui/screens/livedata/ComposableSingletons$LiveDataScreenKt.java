package com.dradavia.coodiag.ui.screens.livedata;

import com.dradavia.coodiag.R;

import unnamed.ba0;
import unnamed.el;
import unnamed.f1;
import unnamed.i01;
import unnamed.je1;
import unnamed.o90;
import unnamed.pb0;
import unnamed.ph1;
import unnamed.t10;
import unnamed.u10;
import unnamed.ya;
import unnamed.yk;
import unnamed.z61;
import unnamed.zi0;
import unnamed.zj;

/**
 * Holds the four content lambdas for the live data screen: a 24-unit icon, the apply and cancel
 * labels, and the selection title.
 */
public final class ComposableSingletons$LiveDataScreenKt {

    public static final ComposableSingletons$LiveDataScreenKt INSTANCE = new ComposableSingletons$LiveDataScreenKt();

    private static u10 sizedIconContentLambda;
    private static u10 applyContentLambda;
    private static u10 cancelContentLambda;
    private static t10 liveDataSelectTitleContentLambda;

    static {

        f1 sizedIconBodyFactory = new f1(6);

        // Same key rule: this value reappears in the name getLambda$1696682919$app, and a negative
        // key becomes a leading underscore there.
        sizedIconContentLambda = new zj(1696682919, sizedIconBodyFactory, false);

        f1 applyBodyFactory = new f1(7);

        applyContentLambda = new zj(502025288, applyBodyFactory, false);

        f1 cancelBodyFactory = new f1(8);

        cancelContentLambda = new zj(-109243770, cancelBodyFactory, false);

        ya liveDataSelectTitleBodyFactory = new ya(4);

        liveDataSelectTitleContentLambda = new zj(-1359829599, liveDataSelectTitleBodyFactory, false);
    }

    public static ph1 invokeLiveDataSelectTitle(yk composer, int changed) {

        return liveDataSelectTitleBody(composer, changed);
    }

    public static ph1 invokeSizedIcon(pb0 icon, yk composer, int changed) {

        return sizedIconBody(icon, composer, changed);
    }

    public static ph1 invokeCancel(i01 holder, yk composer, int changed) {

        return cancelBody(holder, composer, changed);
    }

    public static ph1 invokeApply(i01 holder, yk composer, int changed) {

        return applyBody(holder, composer, changed);
    }

    private static final ph1 sizedIconBody(pb0 icon, yk composer, int changed) {

        // This is only a null check. The icon is never read again, so what is drawn depends only
        // on the composer and the fixed size.
        icon.getClass();

        // Mask 0x11 tests bits 0 and 4. It is false only when bit 4 is set and bit 0 is clear,
        // e.g. 16; 0 and 17 give true.
        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        // Renders only when the composer reports a change; otherwise the group is skipped
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            // 24.f is a float and the only number in this body, so this is where the icon size is
            // set.
            ba0.d(el1,z61.c(zi0.a,24.f));

        } else {

            el1.R();
        }

        return ph1.a;
    }


    private static final ph1 applyBody(i01 holder, yk composer, int changed) {

        holder.getClass();

        boolean notSkipping = (changed & 0x11) != 16;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.apply, el1);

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


    private static final ph1 liveDataSelectTitleBody(yk composer, int changed) {

        // This body has a single parameter, so the two-bit test applies. Changed 2 gives false; 0,
        // 1 and 3 give true.
        boolean notSkipping = (changed & 3) != 2;

        int shouldExecuteChanged = changed & 1;

        el el1 = (el) composer;
        if (el1.O(shouldExecuteChanged, notSkipping)) {

            String text = o90.t(R.string.live_data_select_title, el1);

            je1.b(text, null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, el1, 0, 0, 262142);

        } else {

            el1.R();
        }

        return ph1.a;
    }


    public final u10 getLambda$_109243770$app() {
        return cancelContentLambda;
    }


    public final t10 getLambda$_1359829599$app() {
        return liveDataSelectTitleContentLambda;
    }


    public final u10 getLambda$1696682919$app() {
        return sizedIconContentLambda;
    }


    public final u10 getLambda$502025288$app() {
        return applyContentLambda;
    }
}
