package unnamed;

import androidx.compose.runtime.Composer;

/** The composer type that the Java screens declare: Compose's Composer. */
public interface UiComposer extends Composer {
}
