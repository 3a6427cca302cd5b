/*
 * Wraps one of several one-argument callbacks in a single Function1, chosen by kind, with target
 * as the object acted on. The callbacks cut a substring by an inclusive IntRange (2..4 of "abcdef"
 * gives "cde"), resume a continuation, finish a DownloadTask, cancel a Cancellable, or render a
 * collection element.
 */
package app.alert

import jobs.Cancellable
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Lambda
import storage.DownloadTask
import storage.ErrorResult

class LambdaAdapter(@JvmField val kind: Int, @JvmField val target: Any?) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0-> {
                val it = p1 as IntRange
                val str = target as String
                return str.subSequence(it.first, it.last + 1).toString()
            }
            1-> {
                (target as Continuation<Unit>).resumeWith(Result.success(Unit))
                return Unit
            }
            2-> {
                val e = p1 as Throwable?
                if (e != null) {
                    (target as DownloadTask).listener.onError(ErrorResult(e))
                }
                // Runs whether or not an error was reported, so the task's path entry is removed
                // on every completion.
                synchronized(DownloadTask.lock) { DownloadTask.instances.remove((target as DownloadTask).file().absolutePath) }
                return Unit
            }
            3-> {
                (target as Cancellable).cancel()
                return Unit
            }
            else->{
                return if (p1 === target) "(this Collection)" else "$p1"
            }
        }
    }
}
