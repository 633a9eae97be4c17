package unnamed;

import java.util.Collections;
import java.util.List;

/** The current-data DIDs of an M4C in its boot loader: none, it serves no current data. */
public final class DidConstants {
    private DidConstants() {}

    public static final List<String> dids = Collections.emptyList();
}
