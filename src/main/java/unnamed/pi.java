package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.ColumnKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

/** columnMeasurePolicy under its R8 name. */
public final class pi {
    public static MeasurePolicy a(Arrangement.Vertical arrangement, Alignment.Horizontal alignment, yk composer, int changed) {
        return ColumnKt.columnMeasurePolicy(arrangement, alignment, composer, 0);
    }
}
