/*
 * Returns the value in sp as Compose's TextUnit, which Java sees as a packed long.
 */
package unnamed;

import androidx.compose.ui.unit.TextUnitKt;

public final class TextUnits {
    public static long spOf(int value) {
        return TextUnitKt.getSp(value);
    }
}
