/*
 * Runs the creator on every get(); nothing is kept between calls.
 */
package factory

/** Makes a new value on each get(). */
class ValueFactory(private val create: () -> Any?) {
    fun get(): Any? = create()
}
