/*
 * Prepares files for upload. A file whose purpose is in IMAGE_PURPOSES and that decodes as a
 * picture is downsampled by a power of two and re-encoded as JPEG into a temp file in cacheDir.
 * Any other file comes back unchanged, with isCompressed false.
 */
package sdk.runtime

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** An upload the platform refused, with its code. */
class UploadException(val code: Int, message: String) : Exception(message)

/** Shrinks pictures before upload; other files go as they are. */
object FileCompressor {
    private const val MAX_SIDE = 1280
    private const val QUALITY = 85
    private val IMAGE_PURPOSES = setOf("avatar", "room_cover", "chat")

    class Prepared(val file: File, val name: String, val isCompressed: Boolean)

    fun prepare(file: File, purpose: String, cacheDir: File): Prepared {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (purpose !in IMAGE_PURPOSES || bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return Prepared(file, file.name, false)
        }
        var sample = 1
        // Doubles the sample until the longer side fits: for 4000×3000 the longer side goes 4000,
        // 2000, then 1000, which is within MAX_SIDE, so sample is 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
        val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return Prepared(file, file.name, false)
        val out = File.createTempFile("upload_", ".jpg", cacheDir)
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        bitmap.recycle()
        return Prepared(out, file.nameWithoutExtension + ".jpg", true)
    }
}
