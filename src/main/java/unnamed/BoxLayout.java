/*
 * Java entry points for Box: one wraps Compose's possibly cached Box measure policy in BoxPolicy,
 * and the other emits a Box that has only a modifier.
 */
package unnamed;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.MeasurePolicy;

public final class BoxLayout {
    public static BoxPolicy boxMeasurePolicy(Alignment alignment, boolean propagateMinConstraints) {
        return new BoxPolicy(maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints));
    }

    public static MeasurePolicy maybeCachedBoxMeasurePolicy(Alignment alignment, boolean propagateMinConstraints) {
        return BoxKt.maybeCachedBoxMeasurePolicy(alignment, propagateMinConstraints);
    }

    public static void box(UiModifier modifier, Composer composer, int changed) {
        // Unwraps the modifier; the caller's changed flags stop here, and Box gets 0 as its
        // changed flags.
        box(modifier.modifier, composer);
    }

    public static void box(Modifier modifier, Composer composer) {
        BoxKt.Box(modifier, composer, 0);
    }
}
