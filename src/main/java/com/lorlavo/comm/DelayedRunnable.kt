package com.lorlavo.comm

/**
 * Runnable that invokes the given function.
 */
internal class DelayedRunnable(private val task: () -> Unit) : Runnable {
    override fun run() {
        // Runs on whichever thread the runnable is posted to.
        task.invoke()
    }
}
