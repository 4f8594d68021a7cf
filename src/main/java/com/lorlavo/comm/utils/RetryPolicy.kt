/*
 * Runs a block on a background coroutine after an exponential wait, counting calls in one shared
 * counter; once the count reaches the limit, any set listener is notified instead of the block
 * running. Only reset returns the counter to 1 for a new sequence.
 */
package com.lorlavo.comm.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.pow

import java.lang.Thread.sleep

object RetryPolicy {

    private val maxRetries = 3
    private val baseDelayMillis = 1000
    private val attemptCounter = AtomicInteger(1)

    private var listener: RetryListener? = null

    fun reset() {
        attemptCounter.set(1)
    }

    fun retryPolicy(block: () -> Unit): RetryPolicy {
        CoroutineScope(Job() + Dispatchers.Default).launch {
            val attempt = attemptCounter.getAndIncrement()
            // Attempts 1 and 2 run the block after 2000 and 4000 ms; the third call and later only
            // notify the listener.
            if (attempt < maxRetries) {
                // Exponential backoff; the wait blocks the worker thread
                val delayMillis = (2f.pow(attempt) * baseDelayMillis).toLong()
                sleep(delayMillis)
                block.invoke()
            } else {
                listener?.onRetryComplete()
            }
        }
        return this
    }

    fun setListener(listener: RetryListener) {
        this.listener = listener
    }

    interface RetryListener {
        fun onRetryComplete()
    }
}
