package unnamed;

import java.util.List;

/** kotlin.collections.EmptyList under its R8 name. */
public final class bx {
    public static final List d = kotlin.collections.CollectionsKt.emptyList();
}
