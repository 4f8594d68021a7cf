/*
 * Runs a blocking callable on RxJava's io scheduler and delivers its single result or error back
 * on the thread of the app's main handler.
 */
package core.lib.utils

import com.lorlavo.comm.AppGlobals
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable
import java.util.concurrent.Executor

object AsyncRunner {
    /**
     * Wraps the handler as an Executor so observeOn can post callbacks to that thread; disposing
     * the returned Disposable stops them from being delivered.
     */
    private val mainThread = Schedulers.from(Executor { AppGlobals.mainHandler.post(it) })

    /** Runs [task] on an IO thread and hands its result or error to the main thread. */
    fun <T : Any> runAsync(task: Callable<T>, onSuccess: Consumer<T>, onError: Consumer<Throwable>): Disposable =
        Single.fromCallable(task)
            .subscribeOn(Schedulers.io())
            .observeOn(mainThread)
            .subscribe(onSuccess, onError)
}
