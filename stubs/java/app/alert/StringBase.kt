// Stand-in for the Kotlin string-extension class that StringUtils was merged from.
package app.alert

open class StringBase
