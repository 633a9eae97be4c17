package unnamed;

import java.util.List;

import androidx.compose.runtime.EffectsKt;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;

/** listOf, collectionSizeOrDefault and rememberCoroutineScope under their R8 names. */
public final class xh {
    public static <T> List<T> T(T... items) {
        return CollectionsKt.listOf(items);
    }

    /** rememberCoroutineScope's scope, to be remembered by the caller. */
    public static xo r(yk composer) {
        return new xo(EffectsKt.createCompositionCoroutineScope(EmptyCoroutineContext.INSTANCE, composer));
    }

    public static int p(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
