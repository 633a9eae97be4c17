/*
 * Runs a fling for a Measurer. It picks the x or y part of the packed delay value by orientation,
 * passes it through adjust, and runs a FlingBlock with that amount on the fling runner's context.
 * The Number the block returns is adjusted again and written into the LongHolder, built from the
 * value read before the fling. create puts the receiver ScrollScope in sizeHolder before the first
 * run. The nullable fields hold the owner, holder and start value across the suspension.
 */
package unnamed

class ScrollAnimator : SuspendingLambda, TwoArgFunction {
    override fun invokeSuspend(`$result`: Any?): Any? {
        var result = `$result`
        val horizontal = Orientation.Horizontal
        val start: Long
        val state: LongHolder
        val current: Measurer
        val measurer: Measurer
        if (label != 0) {
            if (label != 1) {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            start = startSize
            state = scrollState2!!
            current = activeOwner!!
            measurer = sizeHolder as Measurer
            ResultKt.throwOnFailure(result)
        } else {
            ResultKt.throwOnFailure(result)
            val scope = sizeHolder as ScrollScope
            current = owner
            val reporter = ScrollReporter(current, scope)
            val runner = current.flingRunner
            state = scrollState
            // The holder's value is read before the fling and is used as the base for the value
            // written afterward.
            start = state.value
            val orientation = current.orientation
            val j = delay
            // horizontal scrolling takes the x component, otherwise the y component
            val amount = current.adjust(if (orientation == horizontal) PackedVelocity.x(j) else PackedVelocity.y(j))
            // From here, sizeHolder holds the Measurer rather than the ScrollScope, which is the
            // type the resumed path casts it to.
            sizeHolder = current
            activeOwner = current
            scrollState2 = state
            startSize = start
            // Label 1 is set before withContext, so the resumption skips the setup and goes
            // straight to writing the result.
            label = 1
            result = Coroutines.withContext(runner.context, FlingBlock(amount, runner, reporter, null), this)
            val suspended = CoroutineState.COROUTINE_SUSPENDED
            if (result === suspended) return suspended
            measurer = current
        }
        // The fling result must be a Number or the cast throws; it is passed through adjust before
        // it is stored.
        val adjusted = measurer.adjust((result as Number).toFloat())
        // Orientation is read again after the fling, so the axis written follows the owner's
        // orientation at that moment.
        state.value = if (current.orientation == horizontal) {
            PackedVelocity.copy(start, adjusted, 0f, 2)
        } else {
            PackedVelocity.copy(start, 0f, adjusted, 1)
        }
        return Unit
    }

    var label = 0
    val owner: Measurer
    val scrollState: LongHolder
    val delay: Long

    var scrollState2: LongHolder? = null

    var sizeHolder: Any? = null
    var activeOwner: Measurer? = null
    var startSize = 0L

    constructor(owner: Measurer, scrollState: LongHolder, delay: Long, completion: Continuation<*>?) : super(2, completion) {
        this.owner = owner
        this.scrollState = scrollState
        this.delay = delay
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val instance = ScrollAnimator(owner, scrollState, delay, completion)
        instance.sizeHolder = value
        return instance
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1, p2 as Continuation<*>) as ScrollAnimator).invokeSuspend(Unit)
    }
}
