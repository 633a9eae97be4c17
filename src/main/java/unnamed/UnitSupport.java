/*
 * Java entry points for Compose. spacer unwraps a UiModifier and emits a Spacer with changed flags
 * 0. sp and spDecimal return getSp as the packed long that textShim unpacks for fontSize and
 * letterSpacing.
 */
package unnamed;

import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.unit.TextUnitKt;

public final class UnitSupport {
    public static void spacer(Composer composer, UiModifier modifier) {
        spacer(composer, modifier.modifier);
    }

    public static void spacer(Composer composer, Modifier modifier) {
        SpacerKt.Spacer(modifier, composer, 0);
    }

    public static long sp(int value) {
        return TextUnitKt.getSp(value);
    }

    public static long spDecimal(double value) {
        return TextUnitKt.getSp(value);
    }
}
