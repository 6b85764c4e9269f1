/*
 * One method, get(), giving any value or null.
 */
package inject

/** Provides a value. */
interface Listener {
    fun get(): Any?
}
