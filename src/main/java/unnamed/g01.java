package unnamed;

import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.layout.MeasurePolicy;

/** rowMeasurePolicy under its R8 name. */
public final class g01 {
    public static MeasurePolicy a(Arrangement.Horizontal arrangement, Alignment.Vertical alignment, yk composer, int changed) {
        return RowKt.rowMeasurePolicy(arrangement, alignment, composer, 0);
    }
}
