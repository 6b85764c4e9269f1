/*
 * Kotlin's default lazy is synchronized, so the creator runs once even when threads call get()
 * together.
 */
package provider

/** Makes its value on the first get() and keeps it. */
class LazyValue(create: () -> Any?) {
    private val value by lazy(create)

    fun get(): Any? = value
}
