/*
 * Applies weight to an empty Modifier through RowScopeInstance, so Java code gets a weighted
 * modifier without needing a RowScope receiver.
 */
package unnamed;

import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.ui.Modifier;

/** RowScope.weight(weight, fill = true) on Modifier. */
public final class RowWeights {
    public static UiModifier weight(float weight) {
        return new UiModifier(RowScopeInstance.INSTANCE.weight(Modifier.Companion, weight, true));
    }
}
