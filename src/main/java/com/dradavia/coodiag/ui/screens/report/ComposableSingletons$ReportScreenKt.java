/*
 * Holds two shared text contents for the report screen, each created once when the class loads and
 * returned by its getter. The first draws a fixed grey, 15-sp line from report_prepare_running in
 * the screen's AppFont. The second reads ObdRuntimeSession's diagnosis-running flag each time it
 * draws and picks either the still-reading text or the no-data text, in the same style. Each
 * public invoke method forwards to a private body that first checks the scope argument and then
 * either draws its text or skips its group.
 */
package com.dradavia.coodiag.ui.screens.report;

import com.dradavia.coodiag.R;
import com.dradavia.coodiag.core.session.ObdRuntimeSession;
import com.dradavia.coodiag.ui.theme.ColorKt;

import unnamed.ComposableBlock;
import unnamed.LayoutScope;
import unnamed.ResourceStrings;
import unnamed.ScopedComposableContent;
import unnamed.ScopedContentLambda;
import unnamed.TextComposables;
import unnamed.TextUnits;
import unnamed.UiComposer;
import unnamed.UiComposerImpl;
import unnamed.UnitResult;

public final class ComposableSingletons$ReportScreenKt {
    public static final ComposableSingletons$ReportScreenKt INSTANCE = new ComposableSingletons$ReportScreenKt();

    // Singleton composable lambdas, keyed by their compose group key.
    private static ScopedComposableContent lambda$1187782112 = new ComposableBlock(1187782112, new ScopedContentLambda(11), false);

    private static ScopedComposableContent lambda$591537737 = new ComposableBlock(591537737, new ScopedContentLambda(12), false);

    /**
     * Forwards its arguments unchanged to the private body and returns that body's result, which
     * is always UnitResult.INSTANCE.
     */
    public static UnitResult invokeLambda1187782112(LayoutScope scope, UiComposer composer, int changed) {
        return lambda_1187782112$lambda$0(scope, composer, changed);
    }

    public static UnitResult invokeLambda591537737(LayoutScope scope, UiComposer composer, int changed) {
        return lambda_591537737$lambda$1(scope, composer, changed);
    }

    private static final UnitResult lambda_1187782112$lambda$0(LayoutScope scope, UiComposer composer, int changed) {
        // Dereferences scope so that a null scope throws NullPointerException before anything is
        // drawn. The scope is not used otherwise.
        scope.getClass();
        // The cast needs the concrete UiComposerImpl, so any other UiComposer passed in fails here
        // with ClassCastException.
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Renders only when inputs changed or recomposition is forced; otherwise skips the group.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            TextComposables.text(ResourceStrings.resolve(R.string.report_prepare_running, composerImpl), null, ColorKt.getTextGrey(), TextUnits.spOf(15), null, ReportScreenKt.AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 12607872, 0, 261994);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    private static final UnitResult lambda_591537737$lambda$1(LayoutScope scope, UiComposer composer, int changed) {
        scope.getClass();
        UiComposerImpl composerImpl = (UiComposerImpl) composer;
        // Uses the same test as the first body. changed = 16 passes (0, false), changed = 17
        // passes (1, true), and the branch follows what shouldCompose returns for that pair.
        if (composerImpl.shouldCompose(changed & 1, (changed & 0x11) != 16)) {
            String text;
            // The flag is read on every draw, so the message matches the session state at that
            // composition rather than a value captured earlier.
            if (ObdRuntimeSession.INSTANCE.getDiagnosisRunning()) {
                // Each branch opens a replace group with its own key and closes it before the
                // shared text call, so the two paths differ only in which string is resolved.
                composerImpl.beginReplaceGroup(250017376);
                text = ResourceStrings.resolve(R.string.diagnosis_ecu_data_still_reading, composerImpl);
                composerImpl.closeGroup(false);
            } else {
                composerImpl.beginReplaceGroup(250142802);
                text = ResourceStrings.resolve(R.string.report_no_data, composerImpl);
                composerImpl.closeGroup(false);
            }
            TextComposables.text(text, null, ColorKt.getTextGrey(), TextUnits.spOf(15), null, ReportScreenKt.AppFont, 0L, null, 0L, 0, false, 0, 0, null, composerImpl, 12607872, 0, 261994);
        } else {
            composerImpl.skipGroup();
        }
        return UnitResult.INSTANCE;
    }

    public final ScopedComposableContent getLambda$1187782112$app() {
        return lambda$1187782112;
    }

    public final ScopedComposableContent getLambda$591537737$app() {
        return lambda$591537737;
    }
}
