package unnamed;

import kotlin.jvm.functions.Function2;

/** A `@Composable () -> Unit` (Function2 of composer and changed flags) under its R8 name. */
public interface t10<P1, P2, R> extends Function2<P1, P2, R> {
}
