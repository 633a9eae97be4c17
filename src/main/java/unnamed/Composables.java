package unnamed;

import androidx.activity.compose.ActivityResultRegistryKt;
import androidx.activity.compose.BackHandlerKt;
import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.CheckboxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.EffectsKt;
import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Modifier;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/** Calls of library composables for the Kotlin screens that pass their composer themselves, which have no composable context. */
public final class Composables {
    /** material3 Checkbox; defaults in its own layout (bit 3 enabled, 4 colors, 5 interactionSource). */
    public static void checkbox(boolean checked, Function1 onCheckedChange, Modifier modifier, boolean enabled, Composer composer, int defaults) {
        CheckboxKt.Checkbox(checked, onCheckedChange, modifier, enabled, null, null, composer, 0, defaults | 48);
    }

    /** material3 TextButton(onClick, content); defaults in its own layout. */
    public static void textButton(Function0 onClick, Function3 content, Composer composer, int defaults) {
        ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 0, defaults);
    }

    public static void backHandler(boolean enabled, Function0 onBack, Composer composer) {
        BackHandlerKt.BackHandler(enabled, onBack, composer, 0, 0);
    }

    /** rememberComposableLambda(key, tracked = true, block). */
    public static ComposableLambda rememberComposableLambda(int key, Function2 block, Composer composer) {
        return ComposableLambdaKt.rememberComposableLambda(key, true, block, composer, 0);
    }

    /** material3 AlertDialog with its content slots; the rest left at their defaults. */
    public static void alertDialog(Function0 onDismissRequest, Function2 confirmButton, Function2 dismissButton, Function2 title, Function2 text, Composer composer) {
        UiLayerKt.alertDialogShim(onDismissRequest, confirmButton, dismissButton, title, text, composer, 0);
    }

    public static <I, O> ManagedActivityResultLauncher<I, O> rememberLauncherForActivityResult(ActivityResultContract<I, O> contract, Function1<O, Unit> onResult, Composer composer) {
        return ActivityResultRegistryKt.rememberLauncherForActivityResult(contract, onResult, composer, 0);
    }

    /** rememberCoroutineScope's scope, to be remembered by the caller. */
    public static RememberedCoroutineScope rememberCoroutineScope(Composer composer) {
        return new RememberedCoroutineScope(EffectsKt.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, composer));
    }
}
