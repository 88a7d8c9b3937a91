package app.camera

import androidx.camera.core.d_2
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import quirks.QuirkSet

class JpegBytesExtractorTest {
    private val bytes = byteArrayOf(1, 2, -1, -40, 5, -1, -39, 9)
    private fun image() = d_2(arrayOf(d_2.a(ByteBuffer.wrap(bytes).position(3) as ByteBuffer)))

    @Test fun copiesWholeBufferOrLetsQuirkRecoverJpeg() {
        assertArrayEquals(bytes, JpegBytesExtractor(QuirkSet(listOf("other"))).toJpegBytes(image()))
        val quirks = QuirkSet(listOf("other", IncorrectJpegMetadataQuirk()))
        assertArrayEquals(byteArrayOf(-1, -40, 5, -1, -39), JpegBytesExtractor(quirks).toJpegBytes(image()))
    }
}
