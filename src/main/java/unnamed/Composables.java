package unnamed;

import androidx.activity.compose.BackHandlerKt;
import androidx.compose.material3.ButtonKt;
import androidx.compose.material3.CheckboxKt;
import androidx.compose.ui.Modifier;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

/** Calls of library composables for the Kotlin names of this package, which have no composable context. */
public final class Composables {
    /** material3 Checkbox; defaults in its own layout (bit 3 enabled, 4 colors, 5 interactionSource). */
    public static void checkbox(boolean checked, Function1 onCheckedChange, Modifier modifier, boolean enabled, yk composer, int defaults) {
        CheckboxKt.Checkbox(checked, onCheckedChange, modifier, enabled, null, null, composer, 0, defaults | 48);
    }

    /** material3 TextButton(onClick, content); defaults in its own layout. */
    public static void textButton(Function0 onClick, Function3 content, yk composer, int defaults) {
        ButtonKt.TextButton(onClick, null, false, null, null, null, null, null, null, content, composer, 0, defaults);
    }

    public static void backHandler(boolean enabled, Function0 onBack, yk composer) {
        BackHandlerKt.BackHandler(enabled, onBack, composer, 0, 0);
    }
}
