// Stand-in for kotlinx.coroutines' scope coroutine: tryComplete records and returns the final state.
package scopes

open class CoroutineScopeHolder {
    var state: Any? = null

    open fun tryComplete(result: Any?): Any? {
        state = result
        return result
    }
}
