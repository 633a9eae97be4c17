package unnamed;

import androidx.compose.runtime.Composer;

/** The composer type that the R8-named files declare: Compose's Composer. */
public interface yk extends Composer {
}
