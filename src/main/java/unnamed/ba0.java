package unnamed;

import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.TextUnitKt;

/** Spacer and sp under their R8 names. */
public final class ba0 {
    public static void d(yk composer, Modifier modifier) {
        SpacerKt.Spacer(modifier, composer, 0);
    }

    public static long B(int value) {
        return TextUnitKt.getSp(value);
    }

    public static long A(double value) {
        return TextUnitKt.getSp(value);
    }
}
