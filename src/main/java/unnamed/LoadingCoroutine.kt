/*
 * Runs one of three gesture-handling blocks over a PointerScope and a GestureHandler, chosen by
 * kind. Kind 0 opens a coroutine scope around a ScopedGestureBlock. Kind 1 repeats an
 * EachGestureBlock for every gesture through Gestures.awaitEachGesture. Kind 2 builds start, drag,
 * end and handler callbacks around the handler and repeats a DragDetectBlock with them. Each
 * branch makes one suspending call, and label records that the call was made, so a resumption only
 * rethrows a failure and returns Unit.
 */
package unnamed

class LoadingCoroutine : SuspendingLambda, TwoArgFunction {
    override fun invokeSuspend(`$result`: Any?): Any? {
        val latestState = CoroutineState.COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultKt.throwOnFailure(`$result`)
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    // Label 1 is set before the call, so resuming after a suspension returns Unit
                    // instead of opening a second scope.
                    label = 1
                    val outcome = ScopeUtils.coroutineScope(ScopedGestureBlock(scope, job, null), this)
                    // The scope's result is discarded: only COROUTINE_SUSPENDED is passed up, and
                    // anything else becomes Unit.
                    if ((if (outcome !== latestState) Unit else outcome) === latestState) {
                        return latestState
                    }
                }
                return Unit
            }
            1 -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultKt.throwOnFailure(`$result`)
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    label = 1
                    // awaitEachGesture receives this instance as its continuation, so its
                    // completion resumes this branch at label 1.
                    val outcome = Gestures.awaitEachGesture(scope, EachGestureBlock(job, null, 1), this)
                    if ((if (outcome !== latestState) Unit else outcome) === latestState) {
                        return latestState
                    }
                }
                return Unit
            }
            else -> {
                if (label != 0) {
                    if (label != 1) {
                        Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                        return null
                    }
                    ResultKt.throwOnFailure(`$result`)
                } else {
                    ResultKt.throwOnFailure(`$result`)
                    label = 1
                    val startCallback = DragStartCallback(job, 0)
                    // DragCallback is built twice from the same handler: with 0 for the one
                    // wrapped in IndexedCallback, and with 1 for the one passed directly to
                    // DragDetectBlock.
                    val dragCallback = DragCallback(job, 0)
                    val endCallback = DragCallback(job, 1)
                    val handlerCallback = HandlerCallback(6, job)
                    val wrappedCallback = CallbackWrapper(2, startCallback)
                    val indexedCallback = IndexedCallback(8, dragCallback)
                    val defaultCallback = DefaultCallback(11)
                    val defaultValue = GestureDefaults.defaultValue
                    // One LongHolder is made per run and passed to DragDetectBlock, so every
                    // gesture handled in this run shares it.
                    val pointerRef = LongHolder()
                    var outcome = Gestures.awaitEachGesture(
                        scope,
                        DragDetectBlock(
                            defaultCallback,
                            pointerRef,
                            null,
                            wrappedCallback,
                            handlerCallback,
                            endCallback,
                            indexedCallback,
                            null
                        ),
                        this
                    )
                    // Whatever awaitEachGesture returns other than COROUTINE_SUSPENDED collapses
                    // to Unit.
                    if (outcome !== latestState) {
                        outcome = Unit
                    }
                    if (outcome !== latestState) {
                        outcome = Unit
                    }
                    if ((if (outcome !== latestState) Unit else outcome) === latestState) {
                        return latestState
                    }
                }
                return Unit
            }
        }
    }
    /**
     * label is 0 before the single suspending call and 1 after it; this class sets no other value.
     */
    var label = 0
    val kind: Int
    val scope: PointerScope
    val job: GestureHandler

    /**
     * id is stored as kind; any value other than 0 or 1 selects the drag branch.
     */
    constructor(source: PointerScope, job: GestureHandler, completion: Continuation<*>?, id: Int) : super(2, completion) {
        this.kind = id
        this.scope = source
        this.job = job
    }

    /**
     * value is ignored; a kind of 7, for example, yields a copy with kind 2, which runs the same
     * drag branch.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        when (kind) {
            0 -> {
                return LoadingCoroutine(scope, job, completion, 0)
            }
            1 -> {
                return LoadingCoroutine(scope, job, completion, 1)
            }
            else -> {
                return LoadingCoroutine(scope, job, completion, 2)
            }
        }
    }

    /**
     * Each call runs on a fresh copy from create, so this instance's label stays 0.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> return (create(p1, p2 as Continuation<*>) as LoadingCoroutine)
                .invokeSuspend(Unit)
            1 -> return (create(p1, p2 as Continuation<*>) as LoadingCoroutine)
                .invokeSuspend(Unit)
            else -> {
                return (create(p1, p2 as Continuation<*>) as LoadingCoroutine)
                    .invokeSuspend(Unit)
            }
        }
    }
}
