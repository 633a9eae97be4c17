/*
 * Builds a Column measure policy from wrapper objects: their real values are cast to Compose's
 * vertical arrangement and horizontal alignment, and ColumnKt's result is wrapped in ColumnPolicy.
 */
package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class ColumnLayout {
    public static ColumnPolicy columnPolicy(SpacingArrangement arrangement, HorizontalAlign alignment, Composer composer, int changed) {
        // A wrapper that holds the wrong kind of value fails here with ClassCastException.
        return new ColumnPolicy(columnMeasurePolicy((Arrangement.Vertical) arrangement.real, (Alignment.Horizontal) alignment.real, composer));
    }

    public static MeasurePolicy columnMeasurePolicy(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, Composer composer) {
        return ColumnKt.columnMeasurePolicy(arrangement, alignment, composer, 0);
    }
}
