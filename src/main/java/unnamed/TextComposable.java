package unnamed;

import androidx.compose.ui.text.font.FontWeight;

/** material3 Text in R8's 18-argument shape (see UiLayerKt.textShim). */
public final class TextComposable {
    public static void text(String text, UiModifier modifier, long color, long fontSize, FontWeight fontWeight, FontFamilyValue fontFamily, long letterSpacing, TextAlignment textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, Object unused, UiComposer composer, int changed, int changed1, int defaults) {
        UiLayerKt.textShim(text, modifier, color, fontSize, fontWeight, fontFamily, letterSpacing, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, defaults, composer, 0, 0);
    }
}
