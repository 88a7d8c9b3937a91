package packaging

import android.content.Context
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/**
 * One install of the H5 package bundled in assets/h5: prepare() stages a copy, commit() makes it
 * the installed package that awaitInstall() answers.
 */
class PackageHandle(private val context: Context, generation: Long) {
    private val staging = File(context.filesDir, "h5-staging-$generation")
    private val root = File(context.filesDir, "h5")
    private val installed = CompletableDeferred<String>()

    fun prepare() {
        staging.deleteRecursively()
        copyAsset(ASSET_DIR, staging)
        check(File(staging, ENTRY).isFile) { "bundled H5 package has no $ENTRY" }
    }

    fun commit() {
        root.deleteRecursively()
        check(staging.renameTo(root)) { "could not install H5 package" }
        installed.complete("file://" + File(root, ENTRY).absolutePath)
    }

    /** Suspends until commit() and answers the entry URL of the installed page. */
    suspend fun awaitInstall(): String = installed.await()

    private fun copyAsset(path: String, target: File) {
        val children = context.assets.list(path).orEmpty()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            context.assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
            return
        }
        target.mkdirs()
        children.forEach { copyAsset("$path/$it", File(target, it)) }
    }

    private companion object {
        const val ASSET_DIR = "h5"
        const val ENTRY = "index.html"
    }
}
