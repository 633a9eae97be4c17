package unnamed;

import androidx.compose.ui.graphics.RectangleShapeKt;
import androidx.compose.ui.graphics.Shape;

import java.util.Objects;

/** RectangleShape and Intrinsics.areEqual under their R8 names. */
public final class q70 {
    public static final Shape q = RectangleShapeKt.getRectangleShape();

    public static boolean f(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
