package unnamed;

/** stringResource under its R8 name. */
public final class o90 {
    public static String t(int id, yk composer) {
        return ResourceStrings.stringResource(id, composer);
    }
}
