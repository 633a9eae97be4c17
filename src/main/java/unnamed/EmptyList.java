package unnamed;

import java.util.List;

/** kotlin.collections.EmptyList. */
public final class EmptyList {
    public static final List INSTANCE = kotlin.collections.CollectionsKt.emptyList();
}
