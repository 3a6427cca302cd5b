/*
 * String helpers backing trimMargin in OrderAlerts: a blankness test, prefix and region checks, a
 * literal replace-all, and null-aware case-insensitive equality. The prefix checks use the
 * case-sensitive startsWith unless the ignore-case flag is set.
 */
package app.alert

/**
 * An empty string counts as blank; otherwise every char must satisfy Char.isWhitespace.
 */
public object StringUtils : StringBase() {
    @JvmStatic
    fun isBlank(s: String): Boolean {
        if (s.length != 0) {
            val range = 0..(s.length - 1)
            val isEmpty = range.isEmpty()
            if (isEmpty) {
                return true
            }
            for (c in range) {
                if (!s[c].isWhitespace()) {
                    return false
                }
            }

        }
        return true
    }

    @JvmStatic
    fun regionMatchesImpl(
        i: Int,
        i1: Int,
        i2: Int,
        s: String,
        s1: String,
        b: Boolean
    ): Boolean {
        return s.regionMatches(i, s1, i1, i2, b)
    }

    @JvmStatic
    fun replace(
        s: String,
        s1: String,
        s2: String
    ): String {
        // Case-sensitive literal search; with no match, the input is returned unchanged.
        var indexOf = s.indexOf(s1, 0, false)
        if (indexOf >= 0) {
            val length = s1.length
            // After each match, the next search moves on by at least one char, so an empty s1
            // still advances.
            val max = if (length >= 1) length else 1
            var i = 0
            // Initial capacity is the size after a single replacement: s of 10 chars, s1 of 2 and
            // s2 of 5 give 13. A negative sum means the Int overflowed and is reported as
            // OutOfMemoryError.
            val indexOf2 = s2.length + (s.length - length)
            if (indexOf2 < 0) {
                throw OutOfMemoryError()
            }
            val it = java.lang.StringBuilder(indexOf2)
            while (true) {
                var i3 = indexOf
                it.append(s, i, indexOf)
                it.append(s2)
                i = indexOf + length
                if (i3 >= s.length) break
                i3 = s.indexOf(s1, i3 + max, false)
                indexOf = i3
                if (i3 <= 0) break
            }
            // Copies the text after the last match.
            it.append(s, i, s.length)
            return it.toString()
        }
        return s
    }

    @JvmStatic
    fun startsWithAt(
        i: Int,
        s: String,
        s1: String,
        b: Boolean
    ): Boolean {
        if (!b) {
            return s.startsWith(s1, i)
        }
        return regionMatchesImpl(i, 0, s1.length, s, s1, b)
    }

    @JvmStatic
    fun startsWith(
        s: String,
        s1: String,
        b: Boolean
    ): Boolean {
        if (!b) {
            return s.startsWith(s1)
        }
        return regionMatchesImpl(0, 0, s1.length, s, s1, b)
    }

    @JvmStatic
    fun equalsIgnoreCase(s: String?, s1: String?): Boolean {
        if (s == null) {
            return s1 == null
        }
        return s.equals(s1, true)
    }
}
