package unnamed;

import androidx.compose.ui.res.StringResources_androidKt;

public final class ResourceStrings {
    public static String stringResource(int id, UiComposer composer) {
        return StringResources_androidKt.stringResource(id, composer, 0);
    }
}
