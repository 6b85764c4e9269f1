/*
 * Keeps one App per name, so every lookup of a name gives the same instance, even across threads.
 */
package apps

/** A Firebase app, known by its name. */
class App(val name: String)

object AppLookup {
    private val apps = HashMap<String, App>()

    /** Each name has one app, made when it is first asked for. */
    fun byName(name: String): App = synchronized(apps) { apps.getOrPut(name) { App(name) } }
}
