package unnamed;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.functions.Function2;

/** enumEntries, rememberComposableLambda and AlertDialog under their R8 names. */
public final class f90 {
    /** rememberComposableLambda(key, tracked = true, block); the block gets the wrapped composer. */
    public static ComposableLambda E(int key, t10 block, yk composer) {
        return ComposableLambdaKt.rememberComposableLambda(key, true, new ElBlock(block), composer, 0);
    }

    /**
     * material3 AlertDialog as R8 left it (12 of 14 arguments, the default mask in the 14-argument layout:
     * bit 2 modifier, 7 shape, 8-11 colours, 13 properties).
     */
    public static void a(e10 onDismissRequest, Object confirmButton, Object modifier, Object dismissButton, Object title, Object text, Object shape, long containerColor, long iconContentColor, long titleContentColor, long textContentColor, Object properties, yk composer, int changed, int defaults) {
        UiLayerKt.alertDialogShim(onDismissRequest, (Function2) confirmButton, (Function2) dismissButton, (Function2) title, (Function2) text, composer, 0);
    }

    public static ix l(Enum[] values) {
        return new ix(EnumEntriesKt.enumEntries(values));
    }
}
