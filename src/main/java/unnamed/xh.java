package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** listOf, collectionSizeOrDefault and rememberCoroutineScope under their R8 names. */
public final class xh {
    public static <T> List<T> T(T... items) {
        return CollectionsKt.listOf(items);
    }

    public static int p(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
