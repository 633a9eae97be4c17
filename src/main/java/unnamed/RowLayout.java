/*
 * Row counterpart of the column helper: the wrappers' real values are cast to a horizontal
 * arrangement and a vertical alignment, and RowKt's policy is wrapped in RowPolicy.
 */
package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

public final class RowLayout {
    public static RowPolicy rowPolicy(SpacingArrangement arrangement, VerticalAlign alignment, Composer composer, int changed) {
        // Passing the wrong kind of wrapper, a vertical arrangement for example, throws
        // ClassCastException at these casts.
        return new RowPolicy(rowMeasurePolicy((Arrangement.Horizontal) arrangement.real, (Alignment.Vertical) alignment.real, composer));
    }

    public static MeasurePolicy rowMeasurePolicy(Arrangement.Horizontal arrangement, Alignment.Vertical alignment, Composer composer) {
        return RowKt.rowMeasurePolicy(arrangement, alignment, composer, 0);
    }
}
