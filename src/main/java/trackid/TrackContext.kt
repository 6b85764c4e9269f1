/*
 * Ids start at -1, so checkReady throws IllegalStateException until nextId has run once; each
 * nextId adds one.
 */
package trackid

/** Hands out track ids; [id] is the last one taken. */
class TrackContext {
    var id = -1
        private set

    fun nextId() {
        id++
    }

    fun checkReady() = check(id >= 0) { "nextId must be called before the id is used" }
}
