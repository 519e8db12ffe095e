// Stand-in for the Drive API's CustomPropertyKey: a named custom file property with its visibility.
package com.google.android.gms.drive.metadata

data class CustomPropertyKey(val key: String, val visibility: Int) {

    internal fun stored(): String = "$PREFIX$visibility.$key"

    companion object {
        const val PUBLIC = 0
        internal const val PREFIX = "custom."

        internal fun fromStored(name: String): CustomPropertyKey {
            val rest = name.removePrefix(PREFIX)
            return CustomPropertyKey(rest.substringAfter('.'), rest.substringBefore('.').toInt())
        }
    }
}
