/*
 * Checks how JpegBytesExtractor reads the JPEG from an image's first plane. With only an unrelated
 * quirk it copies the whole buffer whatever its position. With IncorrectJpegMetadataQuirk also
 * present, the result is cut down to the embedded image.
 */
package app.camera

import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.Quirk
import androidx.camera.core.impl.Quirks
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Test

class JpegBytesExtractorTest {
    // No SOS marker parses after the first SOI, so the quirk recovers the JPEG from the second one.
    private val bytes = byteArrayOf(-1, -40, 1, 2, -1, -40, 5, -1, -39)
    /**
     * Builds a dynamic proxy of T whose every method returns value, so getPlanes and getBuffer
     * need no camera.
     */
    private inline fun <reified T> answering(value: Any) =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, _, _ -> value } as T
    /**
     * The buffer is left at position 3, so an equal result shows the copy starts from index 0.
     */
    private fun image() = answering<ImageProxy>(arrayOf(answering<ImageProxy.PlaneProxy>(ByteBuffer.wrap(bytes).position(3))))

    @Test fun copiesWholeBufferOrLetsQuirkRecoverJpeg() {
        val other = object : Quirk {}
        assertArrayEquals(bytes, JpegBytesExtractor(Quirks(listOf(other))).toJpegBytes(image()))
        val quirks = Quirks(listOf(other, IncorrectJpegMetadataQuirk()))
        // The recovered image is the last five bytes of the array.
        assertArrayEquals(byteArrayOf(-1, -40, 5, -1, -39), JpegBytesExtractor(quirks).toJpegBytes(image()))
    }
}
