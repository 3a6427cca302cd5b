package strings

import android.util.Log

object UrlBuilder {
    /** Joins a base ending in "/" and a relative path with exactly one slash between them. */
    @JvmStatic
    fun join(base: String, path: String): String = base.trimEnd('/') + "/" + path.trimStart('/')

    @JvmStatic
    fun logSelection(which: Int, message: String, tag: String) {
        Log.d(tag, message + which)
    }
}
