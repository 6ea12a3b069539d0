// Plain stand-in for the native sing-box libbox bindings, written for this project; not the real
// engine. It moves no packets.
package io.nekohasekai.libbox

/**
 * The paths and logging settings the app hands to the engine once per process.
 */
class SetupOptions {
    var basePath: String? = null
    var workingPath: String? = null
    var tempPath: String? = null
    var logMaxLines: Int = 0
    var debug: Boolean = false
}

object Libbox {
    /**
     * The last options given to [setup]. The app creates the directories itself, so the stand-in
     * only keeps the options.
     */
    @Volatile
    internal var options: SetupOptions? = null
        private set

    @JvmStatic
    fun setup(options: SetupOptions) {
        this.options = options
    }
}
