package com.dradavia.coodiag;

import com.dradavia.coodiag.core.navigation.AppNavigationKt;
import com.dradavia.coodiag.ui.theme.ThemeKt;

import unnamed.ComposableFunction;
import unnamed.ComposableLambdaHolder;
import unnamed.SingletonContentLambda;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UnitValue;

/**
 * Holds one shared instance of each content lambda, so every composition reuses the same object
 * instead of allocating a new one.
 */
public final class ComposableSingletons$MainActivityKt {

    public static final ComposableSingletons$MainActivityKt INSTANCE = new ComposableSingletons$MainActivityKt();

    /**
     * Created once at class load and handed out by the getters below.
     */
    private static ComposableFunction appNavigationLambda = new ComposableLambdaHolder(408193482, new SingletonContentLambda(5), false);

    private static ComposableFunction themedAppLambda = new ComposableLambdaHolder(-448774263, new SingletonContentLambda(6), false);

    private static final UnitValue appNavigationBody(UiComposer composer, int i) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Bit 0 carries the force flag, bits 0-1 tell whether the content may be skipped.
        if (composerImpl.shouldExecute(i & 1, (i & 3) != 2)) {
            AppNavigationKt.AppNavigation(composerImpl, 0);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    /**
     * Public entry that forwards to the private body.
     */
    public static UnitValue invokeAppNavigation(UiComposer composer, int i) {
        return appNavigationBody(composer, i);
    }

    private static final UnitValue themedAppBody(UiComposer composer, int i) {
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        if (composerImpl.shouldExecute(i & 1, (i & 3) != 2)) {
            // The theme gets the shared navigation lambda as its content, so every screen renders
            // inside the theme.
            ThemeKt.VespaTheme(appNavigationLambda, composerImpl, 6);
        } else {
            composerImpl.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }

    public static UnitValue invokeThemedApp(UiComposer composer, int i) {
        return themedAppBody(composer, i);
    }

    public final ComposableFunction getLambda$408193482$app() {
        return appNavigationLambda;
    }

    public final ComposableFunction getLambda$_448774263$app() {
        return themedAppLambda;
    }
}
