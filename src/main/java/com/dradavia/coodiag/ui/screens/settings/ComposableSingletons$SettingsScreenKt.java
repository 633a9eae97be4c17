/*
 * Holds fourteen shared contents for the settings screen, seven taking a row scope and seven not,
 * each created once at class load and returned by a getter. Each row-scoped content draws one
 * label: three show cancel, three show settings_update_ok and one shows settings_update_uninstall.
 * The unscoped contents draw the update titles (available, current, downloaded, and error twice)
 * or the settings_my_motorcycle text, and one draws nothing. Each body resolves its string through
 * the composer and passes it to TextComposables.text with null or 0L for every style argument, or
 * else skips its group.
 */
package com.dradavia.coodiag.ui.screens.settings;

import com.dradavia.coodiag.R;

import unnamed.ComposableBlock;
import unnamed.ComposableContent;
import unnamed.ContentLambda;
import unnamed.ResourceStrings;
import unnamed.RowLayoutScope;
import unnamed.ScopedComposableContent;
import unnamed.ScopedContentLambda;
import unnamed.TextComposables;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UnitResult;

public final class ComposableSingletons$SettingsScreenKt {
    public static final ComposableSingletons$SettingsScreenKt INSTANCE = new ComposableSingletons$SettingsScreenKt();

    // Singleton composable lambdas, keyed by their compose group key.
    private static ScopedComposableContent _lambda$_508129000 = new ComposableBlock(-508129000, new ScopedContentLambda(17), false);

    /**
     * Unscoped fields are ComposableContent built from ContentLambda, and scoped fields are
     * ScopedComposableContent built from ScopedContentLambda. This matches the invoke methods
     * below, which take a RowLayoutScope only for the scoped kind.
     */
    private static ComposableContent lambda$1580205363 = new ComposableBlock(1580205363, new ContentLambda(13), false);

    /**
     * A negative group key shows up in names with an underscore or the word Minus. For example,
     * key -524095165 gives the field _lambda$_524095165, the getter getLambda$_524095165$app and
     * the entry invokeLambdaMinus524095165.
     */
    private static ScopedComposableContent _lambda$_524095165 = new ComposableBlock(-524095165, new ScopedContentLambda(22), false);

    private static ComposableContent lambda$904319836 = new ComposableBlock(904319836, new ContentLambda(14), false);

    private static ScopedComposableContent lambda$1311747682 = new ComposableBlock(1311747682, new ScopedContentLambda(23), false);

    private static ComposableContent _lambda$_1554804613 = new ComposableBlock(-1554804613, new ContentLambda(15), false);

    /**
     * The only row-scoped key whose body shows settings_update_uninstall.
     */
    private static ScopedComposableContent lambda$1187351767 = new ComposableBlock(1187351767, new ScopedContentLambda(18), false);

    private static ScopedComposableContent _lambda$_181108843 = new ComposableBlock(-181108843, new ScopedContentLambda(19), false);

    private static ComposableContent _lambda$_1635540496 = new ComposableBlock(-1635540496, new ContentLambda(9), false);

    private static ScopedComposableContent _lambda$_648254906 = new ComposableBlock(-648254906, new ScopedContentLambda(20), false);

    private static ComposableContent lambda$2036398157 = new ComposableBlock(2036398157, new ContentLambda(10), false);

    /**
     * Field for key 2003190287, whose same-key body emits no text.
     */
    private static ComposableContent lambda$2003190287 = new ComposableBlock(2003190287, new ContentLambda(11), false);

    private static ScopedComposableContent _lambda$_189911952 = new ComposableBlock(-189911952, new ScopedContentLambda(21), false);

    private static ComposableContent _lambda$_643167605 = new ComposableBlock(-643167605, new ContentLambda(12), false);

    /**
     * Each public invoke method forwards to the private body with the same key in its name and
     * returns that body's UnitResult.INSTANCE.
     */
    public static UnitResult invokeLambdaMinus1635540496(UiComposer composer, int changed) {
        return lambda__1635540496$lambda$8(composer, changed);
    }

    public static UnitResult invokeLambda904319836(UiComposer composer, int changed) {
        return lambda_904319836$lambda$3(composer, changed);
    }

    /**
     * Scoped entry points pass the RowLayoutScope through so that the body can dereference it.
     */
    public static UnitResult invokeLambdaMinus508129000(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__508129000$lambda$0(scope, composer, changed);
    }

    public static UnitResult invokeLambdaMinus648254906(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__648254906$lambda$9(scope, composer, changed);
    }

    public static UnitResult invokeLambdaMinus1554804613(UiComposer composer, int changed) {
        return lambda__1554804613$lambda$5(composer, changed);
    }

    public static UnitResult invokeLambdaMinus181108843(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__181108843$lambda$7(scope, composer, changed);
    }

    public static UnitResult invokeLambda2036398157(UiComposer composer, int changed) {
        return lambda_2036398157$lambda$10(composer, changed);
    }

    public static UnitResult invokeLambda1311747682(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda_1311747682$lambda$4(scope, composer, changed);
    }

    public static UnitResult invokeLambda1580205363(UiComposer composer, int changed) {
        return lambda_1580205363$lambda$1(composer, changed);
    }

    public static UnitResult invokeLambda1187351767(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda_1187351767$lambda$6(scope, composer, changed);
    }

    public static UnitResult invokeLambdaMinus643167605(UiComposer composer, int changed) {
        return lambda__643167605$lambda$13(composer, changed);
    }

    public static UnitResult invokeLambda2003190287(UiComposer composer, int changed) {
        return lambda_2003190287$lambda$11(composer, changed);
    }

    private static final UnitResult lambda_1187351767$lambda$6(RowLayoutScope scope, UiComposer composer, int changed) {
        // Dereferences scope so that a null row scope throws NullPointerException before anything
        // is drawn.
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Renders only when inputs changed or recomposition is forced; otherwise skips the group.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            // The only body in this class that resolves settings_update_uninstall.
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_uninstall, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_1311747682$lambda$4(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Scoped test with mask 0x11. changed = 16 passes (0, false) and changed = 17 passes (1,
        // true), and the body draws or skips according to shouldCompose's answer.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            // One of three bodies that show settings_update_ok with identical arguments. The other
            // two belong to keys -524095165 and -648254906.
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_ok, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_1580205363$lambda$1(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Unscoped bodies test the low two bits instead. changed = 2 passes (0, false) and changed
        // = 3 passes (1, true).
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_available_title, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    // Empty content: only skips its group when nothing changed.
    private static final UnitResult lambda_2003190287$lambda$11(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Inverted test. A true answer leaves nothing to draw, so the body returns without
        // emitting anything.
        if (!composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_2036398157$lambda$10(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            // Shows the same error title, with identical arguments, as the body for key
            // -1554804613.
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_error_title, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_904319836$lambda$3(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_current_title, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__1554804613$lambda$5(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_error_title, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__1635540496$lambda$8(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_downloaded_title, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__181108843$lambda$7(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            // One of three cancel labels, under keys -181108843, -189911952 and -508129000, that
            // share one call shape.
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__189911952$lambda$12(RowLayoutScope scope, UiComposer composer, int changed) {
        // The scope check runs before the composer test in every scoped body, so a null scope
        // fails even when the group would be skipped.
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__508129000$lambda$0(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.cancel, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__524095165$lambda$2(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_ok, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__643167605$lambda$13(UiComposer composer, int changed) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 3) != 2)) {
            // The only unscoped body that is not an update title. It shows settings_my_motorcycle.
            TextComposables.text(ResourceStrings.resolve(R.string.settings_my_motorcycle, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda__648254906$lambda$9(RowLayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.settings_update_ok, composerImpl), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 0, 0, 262142);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    /**
     * These two entry points come after the private bodies but forward in the same way as the ones
     * above.
     */
    public static UnitResult invokeLambdaMinus524095165(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__524095165$lambda$2(scope, composer, changed);
    }

    public static UnitResult invokeLambdaMinus189911952(RowLayoutScope scope, UiComposer composer, int changed) {
        return lambda__189911952$lambda$12(scope, composer, changed);
    }

    /**
     * Each getter returns its field itself. Because each field is assigned only in its
     * initializer, every call returns the same instance.
     */
    public final ComposableContent getLambda$_1554804613$app() {
        return _lambda$_1554804613;
    }

    public final ComposableContent getLambda$_1635540496$app() {
        return _lambda$_1635540496;
    }

    public final ScopedComposableContent getLambda$_181108843$app() {
        return _lambda$_181108843;
    }

    public final ScopedComposableContent getLambda$_189911952$app() {
        return _lambda$_189911952;
    }

    public final ScopedComposableContent getLambda$_508129000$app() {
        return _lambda$_508129000;
    }

    public final ScopedComposableContent getLambda$_524095165$app() {
        return _lambda$_524095165;
    }

    public final ComposableContent getLambda$_643167605$app() {
        return _lambda$_643167605;
    }

    public final ScopedComposableContent getLambda$_648254906$app() {
        return _lambda$_648254906;
    }

    public final ScopedComposableContent getLambda$1187351767$app() {
        return lambda$1187351767;
    }

    public final ScopedComposableContent getLambda$1311747682$app() {
        return lambda$1311747682;
    }

    public final ComposableContent getLambda$1580205363$app() {
        return lambda$1580205363;
    }

    public final ComposableContent getLambda$2003190287$app() {
        return lambda$2003190287;
    }

    public final ComposableContent getLambda$2036398157$app() {
        return lambda$2036398157;
    }

    public final ComposableContent getLambda$904319836$app() {
        return lambda$904319836;
    }
}
