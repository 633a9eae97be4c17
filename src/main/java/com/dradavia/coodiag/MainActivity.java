package com.dradavia.coodiag;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dradavia.coodiag.core.language.AppLanguageManager;
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger;
import com.dradavia.coodiag.core.settings.SettingsData;
import com.dradavia.coodiag.core.settings.SettingsStore;
import com.dradavia.coodiag.core.update.CoodiagAppUpdateManager;
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader;

import unnamed.ActivityContentDefaults;
import unnamed.ActivityTask;
import unnamed.BarStyle;
import unnamed.BarStyleLambda;
import unnamed.BaseComponentActivity;
import unnamed.ComposableFunction;
import unnamed.ComposeContentView;
import unnamed.EdgeToEdgeHandler;
import unnamed.EdgeToEdgeHandlerApi35;
import unnamed.EdgeToEdgeMarker;
import unnamed.EdgeToEdgeSetup;
import unnamed.EdgeToEdgeSupport;
import unnamed.EdgeToEdgeView;
import unnamed.LifecycleOwnerViews;
import unnamed.SavedStateOwnerViews;
import unnamed.ViewModelStoreOwnerViews;

public final class MainActivity extends BaseComponentActivity {
    public static final int $stable = 8;

    /**
     * Removes cached update files, then downloaded APKs that are already installed or older.
     */
    private final void clearUpdateFilesBody() {
        CoodiagAppUpdateManager.INSTANCE.clearCachedUpdateFiles(this);
        CoodiagAppUpdateManager.INSTANCE.clearInstalledOrOlderDownloadedUpdateApks(this);
    }

    /**
     * Runs before onCreate, so the saved language wraps the context before any resource is
     * resolved. Settings are read here because onCreate has not run yet.
     */
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(AppLanguageManager.INSTANCE.wrapContext(context, SettingsStore.INSTANCE.load(context).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings are loaded again here, and the diagnostic-log sharing choice decides how the
        // logger starts.
        SettingsData settings = SettingsStore.INSTANCE.load(this);
        DiagnosticRawLogger.INSTANCE.initialize(this, settings.getShareDiagnosticLogsWithCoodiag());
        CoodiagDiagnosticLogUploader.INSTANCE.retryPendingUploads(this);
        new Thread(new ActivityTask(this, 2)).start();
        BarStyle scrim = new BarStyle(0, 0, new BarStyleLambda(17));
        BarStyle darkScrim = new BarStyle(EdgeToEdgeSupport.lightScrim, EdgeToEdgeSupport.darkScrim, new BarStyleLambda(17));
        View decorView = getWindow().getDecorView();
        // The handler is chosen once per process by API level and cached in a static field, so
        // later activities reuse it.
        EdgeToEdgeHandler impl = EdgeToEdgeSupport.impl;
        if (impl == null) {
            impl = Build.VERSION.SDK_INT >= 35 ? new EdgeToEdgeHandlerApi35() : new EdgeToEdgeHandler();
            EdgeToEdgeSupport.impl = impl;
        }
        EdgeToEdgeSetup setup = new EdgeToEdgeSetup(impl, scrim, darkScrim, this, decorView, 1);
        ViewGroup viewGroup = (ViewGroup) decorView;
        // The helper view is added only once per decor view.
        boolean z = false;
        int i = 0;
        // Scans the decor children for an EdgeToEdgeMarker tag and stops at the first one. A null
        // child within the count throws.
        while (true) {
            if (i < viewGroup.getChildCount()) {
                int i2 = i + 1;
                View childAt = viewGroup.getChildAt(i);
                if (childAt == null) {
                    throw new IndexOutOfBoundsException();
                }
                if (childAt.getTag() instanceof EdgeToEdgeMarker) {
                    z = true;
                    break;
                }
                i = i2;
            } else {
                break;
            }
        }
        if (!z) {
            Context context = viewGroup.getContext();
            View view = new EdgeToEdgeView(setup, context);
            view.setTag(impl);
            // 8 is View.GONE, so the helper takes no layout space and draws nothing.
            view.setVisibility(8);
            view.setWillNotDraw(true);
            viewGroup.addView(view);
        }
        setup.run();
        Window window = getWindow();
        impl.applyToWindow(window);
        ComposableFunction newContent = ComposableSingletons$MainActivityKt.INSTANCE.getLambda$_448774263$app();
        ViewGroup.LayoutParams layoutParams = ActivityContentDefaults.layoutParams;
        View childAt2 = ((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        ComposeContentView existingComposeView = childAt2 instanceof ComposeContentView ? (ComposeContentView) childAt2 : null;
        // A ComposeContentView already under the content root only gets its content replaced. The
        // owner tags and setContentView are then skipped.
        if (existingComposeView != null) {
            existingComposeView.setParentCompositionContext(null);
            existingComposeView.setContent(newContent);
            return;
        }
        ComposeContentView composeView2 = new ComposeContentView(this);
        composeView2.setParentCompositionContext(null);
        composeView2.setContent(newContent);
        View decorView2 = getWindow().getDecorView();
        // Owners are set on the decor view only when none is found, so any set earlier are kept.
        // Composition finds them through the view tree.
        if (LifecycleOwnerViews.findLifecycleOwner(decorView2) == null) {
            decorView2.setTag(com.dradavia.vespadiag.R.id.view_tree_lifecycle_owner, this);
        }
        if (ViewModelStoreOwnerViews.findViewModelStoreOwner(decorView2) == null) {
            decorView2.setTag(com.dradavia.vespadiag.R.id.view_tree_view_model_store_owner, this);
        }
        if (SavedStateOwnerViews.findSavedStateRegistryOwner(decorView2) == null) {
            decorView2.setTag(com.dradavia.vespadiag.R.id.view_tree_saved_state_registry_owner, this);
        }
        setContentView(composeView2, ActivityContentDefaults.layoutParams);
    }

    public static void clearUpdateFiles$lambda$0(MainActivity mainActivity) {
        mainActivity.clearUpdateFilesBody();
    }
}
