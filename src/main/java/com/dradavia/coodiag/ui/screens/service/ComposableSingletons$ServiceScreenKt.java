/*
 * Holds six shared contents for the service screen as static fields, each created once at class
 * load with its group key and returned by a matching getter. Four take a row scope and each draws
 * one label: three show the cancel string and one shows service_confirm_run. Of the two unscoped
 * contents, one draws service_confirm_title with TextWeight.TITLE and the screen's AppFont, and
 * the other draws nothing and only skips its group. Every public invoke method forwards directly
 * to the private body that has the same key in its name.
 */
package com.dradavia.coodiag.ui.screens.service;

import com.dradavia.coodiag.R;

import unnamed.ComposableBlock;
import unnamed.ComposableContent;
import unnamed.ContentLambda;
import unnamed.FontFamilyRef;
import unnamed.ResourceStrings;
import unnamed.RowLayoutScope;
import unnamed.ScopedComposableContent;
import unnamed.ScopedContentLambda;
import unnamed.TextComposables;
import unnamed.TextWeight;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UnitResult;

public final class ComposableSingletons$ServiceScreenKt {
    public static final ComposableSingletons$ServiceScreenKt INSTANCE = new ComposableSingletons$ServiceScreenKt();

    // Singleton composable lambdas, keyed by their compose group key.
    private static ComposableContent _lambda$_157004471 = new ComposableBlock(-157004471, new ContentLambda(7), false);

    private static ScopedComposableContent lambda$1944860586 = new ComposableBlock(1944860586, new ScopedContentLambda(13), false);

    private static ScopedComposableContent lambda$1826504923 = new ComposableBlock(1826504923, new ScopedContentLambda(14), false);

    private static ScopedComposableContent _lambda$_282220138 = new ComposableBlock(-282220138, new ScopedContentLambda(15), false);

    private static ScopedComposableContent _lambda$_1650680748 = new ComposableBlock(-1650680748, new ScopedContentLambda(16), false);

    private static ComposableContent lambda$1189854895 = new ComposableBlock(1189854895, new ContentLambda(8), false);

    public static UnitResult invokeLambda1826504923(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda_1826504923$lambda$2(scope, composer, changed);
    }

    /**
     * Entry point for the unscoped title. Unscoped bodies take no scope, so they test the low two
     * bits of changed instead of the 0x11 mask.
     */
    public static UnitResult invokeLambda1189854895(UiComposer composer, int changed) {
        return lambda_1189854895$lambda$5(composer, changed);
    }

    public static UnitResult invokeLambdaMinus157004471(UiComposer composer, int changed) {
        return lambda__157004471$lambda$0(composer, changed);
    }

    public static UnitResult invokeLambdaMinus282220138(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__282220138$lambda$3(scope, composer, changed);
    }

    public static UnitResult invokeLambdaMinus1650680748(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__1650680748$lambda$4(scope, composer, changed);
    }

    public static UnitResult invokeLambda1944860586(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda_1944860586$lambda$1(scope, composer, changed);
    }

    private static final UnitResult lambda_1189854895$lambda$5(UiComposer composer, int changed) {
        // For unscoped bodies, changed = 2 passes (0, false) to shouldCompose and changed = 3
        // passes (1, true).
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Renders only when inputs changed or recomposition is forced; otherwise skips the group.
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            String text = ResourceStrings.resolve(R.string.service_confirm_title, composerImpl);
            FontFamilyRef font = ServiceScreenKt.AppFont;
            // Unlike the scoped labels, this call sets TextWeight.TITLE and the screen's AppFont.
            // It passes 0L for both color and size.
            TextComposables.text(text, null, 0L, 0L, TextWeight.TITLE, font, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 14155776, 0, 261950);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_1826504923$lambda$2(RowLayoutScope scope, UiComposer composer, int changed) {
        // Throws NullPointerException if scope is null. The label does not use the row scope
        // otherwise.
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Scoped bodies test the mask 0x11. changed = 16 passes (0, false), changed = 17 passes
        // (1, true), and the label is drawn or the group skipped according to shouldCompose's
        // answer.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_1944860586$lambda$1(RowLayoutScope scope, UiComposer composer, int changed) {
        // Draws the same cancel label, with identical arguments, as lambda_1826504923$lambda$2 but
        // belongs to key 1944860586.
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    // Empty content: only skips its group when nothing changed.
    private static final UnitResult lambda__157004471$lambda$0(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // The test is negated. When shouldCompose returns true there is nothing to emit, so the
        // body returns without calling anything else.
        if (!composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__1650680748$lambda$4(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // The third cancel label in this class, with the same call shape as the other two.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__282220138$lambda$3(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // The only scoped body here that resolves service_confirm_run instead of cancel.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.service_confirm_run, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    /**
     * Each getter returns its field itself. Because each field is assigned only in its
     * initializer, every call returns the same instance.
     */
    public final ComposableContent getLambda$_157004471$app() {
        return _lambda$_157004471;
    }

    public final ScopedComposableContent getLambda$_1650680748$app() {
        return _lambda$_1650680748;
    }

    public final ScopedComposableContent getLambda$_282220138$app() {
        return _lambda$_282220138;
    }

    public final ComposableContent getLambda$1189854895$app() {
        return lambda$1189854895;
    }

    public final ScopedComposableContent getLambda$1826504923$app() {
        return lambda$1826504923;
    }

    public final ScopedComposableContent getLambda$1944860586$app() {
        return lambda$1944860586;
    }
}
