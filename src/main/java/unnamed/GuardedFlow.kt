/*
 * Implements a FlowCollector with two modes. In kind 0, leading values are passed to a YieldAction
 * and dropped while it returns true. The first value it rejects sets a shared GuardState flag and
 * is forwarded downstream, and every later value goes straight downstream without the check. A
 * GuardedEmitContinuation frame stores the label, the value and the owner across suspensions. Kind
 * 1 hands each value, a state created once from an ExecutionContext, and a GuardedCollector to
 * Coroutines.withContextUndispatched.
 */
package unnamed

class GuardedFlow : FlowCollector {


    override fun emit(value: Any?, continuation: Continuation<*>): Any? {
        var target: GuardedFlow = this
        var emitted = value
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                val frame: GuardedEmitContinuation
                // a set sign bit in the label marks a frame handed back on resumption
                if (continuation is GuardedEmitContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
                    frame = continuation
                    frame.label = frame.label - Int.MIN_VALUE
                } else {
                    // Otherwise a new frame is made for this emit call, wrapping the caller's
                    // continuation.
                    frame = GuardedEmitContinuation(this, continuation)
                }
                var result = frame.result
                // Labels: 0 is a fresh call, 1 a resumed direct forward, 2 a resumed condition
                // check, and 3 a resumed forward of the first value that passed.
                when (frame.label) {
                    0 -> {
                        ResultKt.throwOnFailure(result)
                        if ((context as GuardState).active) {
                            frame.label = 1
                            if ((state as FlowCollector).emit(value, frame) === suspended) {
                                return suspended
                            }
                            return Unit
                        }
                        // The owner and value are kept in the frame so that, if the condition
                        // suspends, the value can still be forwarded after the resumption at label
                        // 2.
                        frame.owner = this
                        frame.pendingValue = value
                        frame.label = 2
                        result = (action as YieldAction).invoke(value, frame)
                        if (result === suspended) {
                            return suspended
                        }
                    }
                    1 -> {
                        ResultKt.throwOnFailure(result)
                        return Unit
                    }
                    2 -> {
                        emitted = frame.pendingValue
                        target = frame.owner
                        ResultKt.throwOnFailure(result)
                    }
                    3 -> {
                        ResultKt.throwOnFailure(result)
                        return Unit
                    }
                    else -> {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                }
                // values are dropped while the condition holds
                if (result as Boolean) {
                    return Unit
                }
                (target.context as GuardState).active = true
                val downstream = target.state as FlowCollector
                // The frame fields are cleared before the final emit, so the frame no longer
                // references the value or owner while downstream runs.
                frame.owner = null
                frame.pendingValue = null
                frame.label = 3
                if (downstream.emit(emitted, frame) !== suspended) {
                    return Unit
                }
                return suspended
            }
            else -> {
                val outcome = Coroutines.withContextUndispatched(
                    context as ExecutionContext,
                    value,
                    state,
                    action as GuardedCollector,
                    continuation
                )
                // Any result of withContextUndispatched other than COROUTINE_SUSPENDED is reported
                // as Unit.
                return if (outcome === suspended) outcome else Unit
            }
        }
    }

    val kind: Int
    val context: Any?
    val state: Any?
    val action: SuspendingLambda

    /**
     * Kind 0: guard holds the active flag, block is the downstream collector, and condition
     * decides which leading values are dropped.
     */
    constructor(guard: GuardState, block: FlowCollector, condition: YieldAction) {
        this.kind = 0
        this.context = guard
        this.state = block
        this.action = condition
    }

    constructor(collector: FlowCollector, context: ExecutionContext) {
        this.kind = 1
        this.context = context
        // The state is created here once and is shared by every emit of this collector.
        this.state = Coroutines.create(context)
        this.action = GuardedCollector(collector, null, 20)
    }


}
