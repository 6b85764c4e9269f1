// Stand-in for Google Play services' argument checks.
package com.google.android.gms.common.internal

object E_2 {
    /** Rejects a null or empty string. */
    fun g(string: String?): String {
        require(!string.isNullOrEmpty()) { "Given String is empty or null" }
        return string
    }

    /** Rejects null. */
    fun <T> e(value: T?): T = value ?: throw NullPointerException("null reference")
}
