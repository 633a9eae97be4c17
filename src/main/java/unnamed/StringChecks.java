package unnamed;

import java.util.Objects;

/** Kotlin's == on two strings. */
public final class StringChecks {
    private StringChecks() {}

    public static boolean equalsValue(String first, String second) {
        return Objects.equals(first, second);
    }
}
