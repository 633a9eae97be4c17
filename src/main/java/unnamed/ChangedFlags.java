/*
 * Exposes Compose runtime's updateChangedFlags to Java and returns its adjusted copy of a
 * changed-flags word.
 */
package unnamed;

import androidx.compose.runtime.RecomposeScopeImplKt;

public final class ChangedFlags {
    public static int update(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
