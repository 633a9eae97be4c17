package unnamed;

import androidx.activity.compose.ActivityResultRegistryKt;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.compose.ui.graphics.RectangleShapeKt;
import androidx.compose.ui.graphics.Shape;

import java.util.Objects;

/** RectangleShape, rememberLauncherForActivityResult and Intrinsics.areEqual under their R8 names. */
public final class q70 {
    public static final Shape q = RectangleShapeKt.getRectangleShape();

    /** rememberLauncherForActivityResult. */
    public static kh0 L(ActivityResultContract contract, p10 onResult, yk composer) {
        return new kh0(ActivityResultRegistryKt.rememberLauncherForActivityResult(contract, onResult, composer, 0));
    }

    public static boolean f(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
