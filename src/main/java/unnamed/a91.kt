package unnamed

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

class a91(initialState: Any?) : l0(), xy, g20, y81, bl0 {
    // serializes updates, value update is in process when sequence is odd
    @JvmField
    var h: Int = 0

    // Accessed through Unsafe at offset [i]; a null value is stored as f90.d
    @Volatile
    private var `_state$volatile`: Any? = initialState

    override suspend fun b(collector: yy): Nothing {
        val slot = a() as b91
        try {
            val job = coroutineContext[c3.H] as e80?
            var oldState: Any? = null // previously emitted state (null -- nothing emitted yet)
            // The loop is arranged so that it starts delivering current value without waiting first
            while (true) {
                val newState = rb.a.getObjectVolatile(this, i)
                // always check for cancellation
                if (job != null && !job.a()) throw job.k()
                // Conflate value emissions using equality
                if (oldState == null || oldState != newState) {
                    // A null value is stored as f90.d, so it is mapped back to null here. States
                    // are never null, so oldState is null only before the first emission.
                    collector.e(if (newState === f90.d) null else newState)
                    oldState = newState
                }
                // An update that is already pending is taken without suspending
                if (slot.a.getAndSet(a5.x) === a5.y) continue
                suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
                    val cont = wf(1, q70.v(uCont))
                    cont.s()
                    // The continuation is installed only while the slot is still idle. If an
                    // updater marked it pending in the meantime, it resumes at once so the update
                    // is not lost.
                    while (!slot.a.compareAndSet(a5.x, cont)) {
                        if (slot.a.get() !== a5.x) {
                            cont.resume(Unit)
                            break
                        }
                    }
                    cont.q()
                }
            }
        } finally {
            g(slot)
        }
    }

    override fun c(context: oo, capacity: Int, overflow: ve): xy {
        // These capacity and overflow pairs already behave like this conflated flow, so no wrapper
        // is needed. Any other pair is wrapped in jg.
        if ((capacity in 0..1 || capacity == -2) && overflow == ve.DROP_OLDEST || (capacity == 0 || capacity == -3) && overflow == ve.SUSPEND) {
            return this
        }
        return jg(this, context, capacity, overflow)
    }

    override fun d(): m0 = b91()

    override suspend fun e(value: Any?) {
        i(null, value ?: f90.d)
    }

    override fun f(): Array<out m0?> = arrayOfNulls<b91>(2)

    override val value: Any?
        get() {
            val state = rb.a.getObjectVolatile(this, i)
            return if (state === f90.d) null else state
        }

    fun i(expectedState: Any?, newState: Any): Boolean {
        var curSequence: Int
        var curSlots: Array<out m0?>? // benign race, we will not use it
        synchronized(this) {
            val oldState = rb.a.getObjectVolatile(this, i)
            // A non-null expectedState makes this a compare-and-set. A null expectedState updates
            // unconditionally.
            if (expectedState != null && oldState != expectedState) return false // CAS support
            // Equality, not identity, is used here, so setting an equal value wakes no collector.
            if (oldState == newState) return true // Don't perform a state update if the update state is the same
            rb.a.putObjectVolatile(this, i, newState)

            curSequence = h
            if (curSequence and 1 != 0) {
                // update is already in process, notify it, and return
                h = curSequence + 2 // change sequence to notify, keep it odd
                return true // updated
            }
            // An even sequence becomes odd, for example 4 to 5, which marks this thread as the
            // updater.
            curSequence++ // make sequence odd
            h = curSequence
            curSlots = d // read current reference to collectors under lock
        }
        /*
           Fire value updates outside of the lock to avoid deadlocks with unconfined coroutines.
           Loop until we're done firing all the changes. This is a sort of simple flat combining that
           ensures sequential firing of concurrent updates and avoids the storm of collector resumes
           when updates happen concurrently from many threads.
         */
        while (true) {
            // Benign race on element read from array
            curSlots?.forEach { element ->
                val slot = element as b91? ?: return@forEach
                val ref = slot.a
                while (true) {
                    // A null slot has no collector and is skipped.
                    val state = ref.get() ?: break // slot not in use
                    if (state === a5.y) break // already pending
                    if (state === a5.x) {
                        // mark the slot as pending
                        if (ref.compareAndSet(state, a5.y)) break
                        continue
                    }
                    // a suspended collector: wake it up
                    if (ref.compareAndSet(state, a5.x)) {
                        (state as wf).resume(Unit)
                        break
                    }
                }
            }
            // check if the value was updated again while we were updating the old one
            synchronized(this) {
                if (h == curSequence) { // nothing changed, we are done
                    // This returns the sequence to even, for example 5 to 6, so the next update
                    // starts its own pass.
                    h = curSequence + 1 // make sequence even again
                    return true // done, updated
                }
                // reread everything for the next loop under the lock
                curSequence = h
                curSlots = d
            }
        }
    }

    companion object {
        // Unsafe offset of the state field
        @JvmField
        val i: Long = rb.a.objectFieldOffset(a91::class.java.getDeclaredField("_state\$volatile"))
    }
}
