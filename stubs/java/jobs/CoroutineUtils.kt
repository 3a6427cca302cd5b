// Stand-in for kotlinx.coroutines' job-state helpers.
package jobs

object CoroutineUtils {
    /** The state a job reports while it still waits for its children. */
    @JvmField
    val completingMarker = Any()

    @JvmStatic
    fun unboxState(state: Any?): Any? = state
}
