package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Kotlin's List + List. */
public final class ListOps {
    private ListOps() {}

    public static List<String> plus(List<String> first, List<String> second) {
        List<String> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }
}
