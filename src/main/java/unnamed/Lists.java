package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Kotlin's listOf / createListBuilder / build, in the form the Java catalogues call them. */
public final class Lists {
    private Lists() {}

    @SafeVarargs
    public static <T> List<T> listOf(T... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    @SafeVarargs
    public static <T> List<T> asList(T... values) {
        return Arrays.asList(values);
    }

    public static ListBuilder newListBuilder() {
        return new ListBuilder();
    }

    public static List<String> build(ListBuilder builder) {
        return Collections.unmodifiableList(builder);
    }
}
