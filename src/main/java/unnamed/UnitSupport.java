package unnamed;

import androidx.compose.foundation.layout.SpacerKt;
import androidx.compose.ui.unit.TextUnitKt;

public final class UnitSupport {
    public static void spacer(yk composer, UiModifier modifier) {
        SpacerKt.Spacer(modifier.modifier, composer, 0);
    }

    public static long sp(int value) {
        return TextUnitKt.getSp(value);
    }

    public static long spDecimal(double value) {
        return TextUnitKt.getSp(value);
    }
}
