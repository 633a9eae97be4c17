/*
 * Returns amount unchanged when its magnitude is at most 1. Otherwise it runs ba0.g on a state
 * built from amount and returns remaining.d, which starts as amount and is recomputed from that
 * state if the run is cancelled.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.math.abs

internal suspend fun animateFloat(amount: Float, source: bq, scope: d31): Float {
    // NaN also fails this comparison, so NaN, 0.5f and -1f all return at once.
    if (!(abs(amount) > 1f)) {
        return amount
    }
    val remaining = lx0()
    remaining.d = amount
    val last = lx0()
    val state = q70.a(
        amount,
        28
    )
    try {
        ba0.g(
            state,
            pp(
                source.a,
                xh.n,
                state.e.getValue(),
                state.f
            ),
            Long.MIN_VALUE,
            un(
                last,
                scope,
                remaining,
                source,
                1
            )
        )
    } catch (e: CancellationException) {
        // The cancellation is caught rather than rethrown, so the caller gets the value computed
        // from state.f instead of an exception.
        remaining.d = (state.d.b.invoke(state.f) as Number).toFloat()
    }
    return remaining.d
}
