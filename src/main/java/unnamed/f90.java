package unnamed;

import kotlin.enums.EnumEntriesKt;

/** enumEntries under its R8 name. */
public final class f90 {
    public static ix l(Enum[] values) {
        return new ix(EnumEntriesKt.enumEntries(values));
    }
}
