package unnamed

import kotlinx.coroutines.delay

internal suspend fun runWithValue(target: p9, value: Long) {
    p9.a(target, gn0(value), b41.d)
}

// Waits the given time in two steps, then resumes the pending continuation, if any
internal suspend fun delayedResume(holder: wa1, timeMillis: Long) {
    // A timeMillis below 8 gives a negative delay, which returns at once, so the total wait is
    // never under 8 ms.
    delay(timeMillis - 8L)
    delay(8L)
    // Nothing is resumed when no continuation is pending.
    holder.f?.resumeWith(Result.success(eu0(timeMillis)))
}
