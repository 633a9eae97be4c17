/*
 * When run, calls MainActivity's static clearUpdateFiles$lambda$0 with the activity given at
 * construction.
 */
package unnamed

import com.dradavia.coodiag.MainActivity

/** MainActivity's background start-up work. */
class ActivityTask(private val activity: MainActivity, private val id: Int) : Runnable {
    override fun run() = MainActivity.`clearUpdateFiles$lambda$0`(activity)
}
