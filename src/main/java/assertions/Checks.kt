/*
 * Delegates to Kotlin's require, which throws IllegalArgumentException on a false condition.
 */
package assertions

object Checks {
    fun checkArgument(condition: Boolean) = require(condition)
}
