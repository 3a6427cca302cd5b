// Stand-in for kotlinx.coroutines' internal resumeCancellableWith: result is the boxed Result value.
package dispatch

import kotlin.coroutines.Continuation

object DispatchedResume {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> resumeCancellableWith(continuation: Continuation<T>, result: Any?, onCancellation: ((Throwable) -> Unit)?) {
        continuation.resumeWith(Result.success(result as T))
    }
}
