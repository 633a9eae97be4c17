package unnamed;

import kotlin.jvm.functions.Function3;

/** A `@Composable Scope.() -> Unit` (Function3 of scope, composer and changed flags) under its R8 name. */
public interface u10<P1, P2, P3, R> extends Function3<P1, P2, P3, R> {
}
