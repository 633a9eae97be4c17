/*
 * Runs a two-argument suspending block that reads the position from a PointerChange, wraps it in a
 * PointerOffset and passes it, along with the PressScope, to a SuspendingTransform. invoke builds
 * a fresh instance through create with the same captured values and kind, then starts it with
 * invokeSuspend(Unit). The label field records whether the transform call has been made, so a
 * resumption at label 1 only rethrows a failure and finishes. The three kind branches have
 * identical bodies.
 */
package unnamed

class DelayedCollector : SuspendingLambda, TwoArgFunction {
    override fun invokeSuspend(`$result`: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        // Each kind branch uses the same two-state protocol: label 0 means the transform has not
        // started, and label 1 means this call resumes it.
        when (kind) {
            0 -> {
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(`$result`)
                    } else {
                        // Any label other than 0 or 1 means the instance was resumed without being
                        // started, and this branch yields null rather than Unit.
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    val position = duration.position
                    val offset = PointerOffset(position)
                    // The label is set before the call, so if transform suspends and later resumes
                    // this continuation, the resumed call takes the label-1 path instead of
                    // calling transform a second time.
                    label = 1
                    // A COROUTINE_SUSPENDED return is passed up unchanged; any other value
                    // transform returns is discarded and Unit is returned.
                    if (emitCollector.transform(dispatchers, offset, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            1 -> {
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(`$result`)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    val position = duration.position
                    val offset = PointerOffset(position)
                    label = 1
                    if (emitCollector.transform(dispatchers, offset, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(`$result`)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    val position = duration.position
                    val offset = PointerOffset(position)
                    label = 1
                    if (emitCollector.transform(dispatchers, offset, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
        }
    }

    /**
     * label holds the resume point; kind is fixed at construction and picks the branch in
     * invokeSuspend and create.
     */
    var label = 0; val kind: Int

    val emitCollector: SuspendingTransform; val dispatchers: PressScope
    val duration: PointerChange

    /**
     * The arity 2 passed to the superclass matches invoke(p1, p2); completion is the continuation
     * resumed when the block finishes.
     */
    constructor(emitCollector: SuspendingTransform, dispatchers: PressScope, duration: PointerChange, completion: Continuation<*>?, id: Int) : super(2, completion) {
        this.kind = id; this.emitCollector = emitCollector; this.dispatchers = dispatchers
        this.duration = duration
    }

    /**
     * The value argument is ignored, and kinds above 1 map to 2: an instance built with id 5
     * produces a copy with kind 2.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (kind) {
            0 -> {
               val timing = duration
               return DelayedCollector(emitCollector, dispatchers, timing, completion, 0)
            }
            1 -> {
                val timing = duration
                return DelayedCollector(emitCollector, dispatchers, timing, completion, 1)
            }
            else -> {
                val timing = duration
                return DelayedCollector(emitCollector, dispatchers, timing, completion, 2)
            }
        }
    }

    /**
     * p2 must be a Continuation or the cast throws, while p1 reaches only create, where it is
     * unused; every call runs on a new copy, so this instance's label never advances here.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (kind) {
            0 -> {
                (create(p1, p2 as Continuation<*>) as DelayedCollector).invokeSuspend(Unit)
            }
            1 -> {
                (create(p1, p2 as Continuation<*>) as DelayedCollector).invokeSuspend(Unit)
            }
            else -> {
                (create(p1, p2 as Continuation<*>) as DelayedCollector).invokeSuspend(Unit)
            }
        }
    }
}
