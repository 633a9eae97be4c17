/*
 * Modifier helpers for Java screens, mostly on the UiModifier wrapper, which they unwrap,
 * transform and wrap again; padding and verticalScroll hand off to UiLayerKt.
 */
package unnamed;

import androidx.compose.foundation.ScrollKt;
import androidx.compose.foundation.ScrollState;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;

public final class ModifierSupport {
    public static UiModifier materialize(Composer composer, UiModifier modifier) {
        return new UiModifier(materialize(composer, modifier.modifier));
    }

    /**
     * Resolves composed modifier elements into concrete ones using the given composer.
     */
    public static Modifier materialize(Composer composer, Modifier modifier) {
        return ComposedModifierKt.materializeModifier(composer, modifier);
    }

    /** BoxScope.align on Modifier. */
    public static UiModifier aligned(Alignment alignment) {
        // Starts from the empty chain, so the result holds only the alignment, which takes effect
        // on a direct child of a Box.
        return new UiModifier(BoxScopeInstance.INSTANCE.align(Modifier.Companion, alignment));
    }

    public static UiModifier padding(UiModifier modifier, float horizontal, float vertical, int mask) {
        return UiLayerKt.padding(modifier, horizontal, vertical, mask);
    }

    public static UiModifier verticalScroll(UiModifier modifier, ScrollState state) {
        return UiLayerKt.verticalScroll(modifier, state);
    }

    public static ScrollState rememberScrollState(Composer composer) {
        // Starts at offset 0; the trailing 1 marks that argument as defaulted.
        return ScrollKt.rememberScrollState(0, composer, 0, 1);
    }
}
