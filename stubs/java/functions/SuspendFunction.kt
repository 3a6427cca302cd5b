// Stand-in for a suspend lambda as compiled: it takes its receiver and its continuation.
package functions

fun interface SuspendFunction {
    fun invoke(receiver: Any?, continuation: Any?): Any?
}
