// Stand-in for kotlinx.coroutines' completed-exceptionally state.
package jobs

class FailureResult(@JvmField val cause: Throwable, @JvmField val handled: Boolean)
