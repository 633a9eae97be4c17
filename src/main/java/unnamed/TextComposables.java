/*
 * Entry point that takes a long colour only: every argument, including the changed flags and
 * defaults, goes unchanged to TextComposable's long overload, so it behaves exactly as that
 * overload does.
 */
package unnamed;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.text.font.FontWeight;

/** material3 Text in R8's 18-argument shape, as TextComposable. */
public final class TextComposables {
    public static void text(String text, Object modifier, long color, long fontSize, FontWeight fontWeight, Object fontFamily, long letterSpacing, Object textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines, Object unused, Composer composer, int changed, int changed1, int defaults) {
        TextComposable.text(text, modifier, color, fontSize, fontWeight, fontFamily, letterSpacing, textAlign, lineHeight, overflow, softWrap, maxLines, minLines, unused, composer, changed, changed1, defaults);
    }
}
