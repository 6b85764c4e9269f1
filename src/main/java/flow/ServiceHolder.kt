/*
 * A mutable box; current() returns whatever was last assigned to value.
 */
package flow

/** Holds a value that may change, such as whether the service runs. */
class ServiceHolder(var value: Any?) {
    fun current(): Any? = value
}
