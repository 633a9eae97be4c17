/*
 * Handles one press. transform copies the captured scope and holders into a fresh instance, stores
 * the PressScope and packed position in it, and runs it. That run launches a start block in the
 * scope, suspends in awaitRelease, and then launches an end block with the Boolean release result.
 * The start and end blocks therefore run as separate coroutines while this one only waits.
 */
package unnamed

class LaunchingCollector (
    val scope: Scope,
    val flow: InteractionHolder,
    val collector: PressHolder,
    completion: Continuation<*>?
) : SuspendingLambda(3, completion), SuspendingTransform {

    /**
     * offset must be a PointerOffset; only its packedValue is kept, in the duration field.
     */
    override fun transform(pressScope: Any?, offset: Any?, continuation: Any?): Any? {
        val press = pressScope as PressScope
        val position = (offset as PointerOffset).packedValue
        val instance = LaunchingCollector(scope, flow, collector, continuation as Continuation<*>)
        instance.value = press
        instance.duration = position
        return instance.invokeSuspend(Unit)
    }

    override fun invokeSuspend(`$result`: Any?): Any? {
        var result = `$result`
        val launchScope = scope
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(result)
                val press = value
                val position = duration
                Coroutines.launch(launchScope, null,
                    PressStartBlock(flow, position, collector, null, 4),
                    3
                )
                // Label 1 is set before awaiting, so the resumption skips the start launch and
                // goes straight to the end launch.
                label = 1
                result = press!!.awaitRelease(this)
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                if (result === suspended) {
                    return suspended
                }
            }
            1 -> {
                ResultKt.throwOnFailure(result)
            }
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        val isStopped = result as Boolean
        Coroutines.launch(launchScope, null,
            PressEndBlock(flow, isStopped, collector, null),
            3)
        return Unit
    }

    var label = 0
    var value: PressScope? = null
    var duration: Long = 0L

}
