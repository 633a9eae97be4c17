/*
 * Applies a suspending Transform to one value and emits the result to a FlowCollector. transform
 * makes a fresh instance per call, stores the collector and value in it, and runs it. Label 1
 * marks a pending transform and label 2 a pending emit, so a resumption at 1 emits the resumed
 * result and a resumption at 2 just finishes.
 */
package unnamed

class TransformCollector  constructor(
    val transform: Transform,
    completion: Continuation<*>?
) : SuspendingLambda(3, completion), SuspendingTransform {

    override fun transform(collector: Any?, value: Any?, continuation: Any?): Any? {

        val that = TransformCollector(transform, continuation as Continuation<*>)
        that.upstream = collector as FlowCollector
        that.value = value
        return that.invokeSuspend(Unit)
    }

    var upstream: FlowCollector? = null
    var value: Any? = null

    var label = 0

    override fun invokeSuspend(`$result`: Any?): Any? {
        when (label) {
            0 -> {
                ResultKt.throwOnFailure(`$result`)
                val collector = upstream
                val it = value
                upstream = collector
                label = 1
                val r = transform.invoke(it, this)
                if (r === CoroutineState.COROUTINE_SUSPENDED) return CoroutineState.COROUTINE_SUSPENDED
                // The local collector is passed in because finish clears the upstream field before
                // emitting.
                return finish(collector!!, r)
            }
            1 -> {
                val collector = upstream
                ResultKt.throwOnFailure(`$result`)
                return finish(collector!!, `$result`)
            }
            2 -> {
                ResultKt.throwOnFailure(`$result`)
                return Unit
            }
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }

    private fun finish(collector: FlowCollector, r: Any?) : Any? {
        // Clearing upstream and setting label 2 before emitting means a resumption after a
        // suspended emit goes straight to the end.
        upstream = null
        label = 2
        if (collector.emit(r, this) === CoroutineState.COROUTINE_SUSPENDED){
            return CoroutineState.COROUTINE_SUSPENDED
        }
        return Unit
    }
}
