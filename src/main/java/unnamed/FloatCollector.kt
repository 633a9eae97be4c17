/*
 * Runs one of two suspending blocks, chosen by kind. Kind 0 is built from a Sizer, a target float
 * and an AnimationConfig, and animates the Sizer's Holder to that target in one suspending call.
 * Kind 1 is built from a DataCollector; it treats the value given to create as a Scope and waits
 * frame after frame while that scope is active. Each frame gets a FloatState made from the
 * collector and a scale factor read from the scope's coroutine context. The mutable fields sizer
 * and threshold carry the scope and scale across suspensions.
 */
package unnamed

class FloatCollector : SuspendingLambda, TwoArgFunction {
    override fun invokeSuspend(`$result`: Any?): Any? {
        var outcome: Any? = Unit
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                if (label != 0) {
                    if (label == 1) {
                        ResultKt.throwOnFailure(`$result`)
                    } else {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        outcome = null
                    }
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    // For kind 0, sizer still holds the Sizer given to the constructor; if it
                    // holds anything else, the cast throws.
                    val source = (sizer as Sizer).holder as Holder
                    val forCheck = threshold
                    // The label is set before animateTo, so a resumption only rethrows a failure
                    // instead of starting a second animation.
                    label = 1
                    if (Holder.animateTo(source, forCheck, suspendingCoroutine as AnimationConfig, this) === suspended) {
                        outcome = suspended
                    }
                }
                return outcome
            }
            else -> {
                val scale: Float
                val scope: Scope
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    // On resumption, scope and scale come back from the fields saved before the
                    // suspension, so the scale factor is read from the context only once per run.
                    scale = threshold
                    scope = sizer as Scope
                    ResultKt.throwOnFailure(`$result`)
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    scope = sizer as Scope
                    scale = Timing.scaleFactor(scope.coroutineContext())
                }
                // one frame callback per frame while the scope is active
                while (ScopeUtils.isActive(scope)) {
                    val frameState = FloatState(suspendingCoroutine as DataCollector, scale)
                    // Scope and scale are written to the fields before each await because after a
                    // suspension only the fields remain to continue from.
                    sizer = scope
                    threshold = scale
                    label = 1
                    // If awaitFrame returns without suspending, the loop requests the next frame
                    // at once; if it suspends, this call ends and the resumed call re-enters the
                    // loop.
                    if (FrameClocks.of(context).awaitFrame(frameState, this) === suspended) {
                        outcome = suspended
                        break
                    }
                }
                // Once the scope is no longer active the loop exits, and outcome is still Unit.
                return outcome
            }
        }
    }

    var label = 0
    val kind: Int
    /**
     * sizer is the Sizer for kind 0 and the Scope for kind 1; threshold is the animation target
     * for kind 0 and the saved scale for kind 1.
     */
    var sizer: Any? = null
    var threshold: Float = 0f

    val suspendingCoroutine: Any?

    constructor(floatState: Sizer, timing: Float, suspendingCoroutine: AnimationConfig, completion: Continuation<*>?) : super(2, completion) {
        this.kind = 0
        this.sizer = floatState
        this.threshold = timing
        this.suspendingCoroutine = suspendingCoroutine
    }

    constructor(`$collector`: DataCollector, completion: Continuation<*>?) : super(2, completion) {
        this.kind = 1
        this.suspendingCoroutine = `$collector`
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (kind) {
            0 -> {
                return FloatCollector(
                    sizer as Sizer,
                    threshold,
                    suspendingCoroutine as AnimationConfig,
                    completion
                )
            }
            else -> {
                // For kind 1, the incoming value becomes the Scope the loop checks: invoke(scope,
                // cont) runs a copy whose sizer is scope.
                val instance = FloatCollector(suspendingCoroutine as DataCollector, completion)
                instance.sizer = value
                return instance
            }
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                return (create(p1, p2 as Continuation<*>) as FloatCollector).invokeSuspend(Unit)
            }
            else -> {
                return (create(p1, p2 as Continuation<*>) as FloatCollector).invokeSuspend(Unit)
            }
        }
    }

}
