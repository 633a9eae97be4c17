/*
 * Reads a string resource by id through Compose's stringResource, using the given composer;
 * resolve is a second name for the same lookup.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;

public final class ResourceStrings {
    public static String stringResource(int id, Composer composer) {
        return StringResources_androidKt.stringResource(id, composer, 0);
    }

    public static String resolve(int id, Composer composer) {
        return stringResource(id, composer);
    }
}
