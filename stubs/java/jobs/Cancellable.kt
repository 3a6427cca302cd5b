// Stand-in for kotlinx.coroutines' cancellable handle.
package jobs

fun interface Cancellable {
    fun cancel()
}
