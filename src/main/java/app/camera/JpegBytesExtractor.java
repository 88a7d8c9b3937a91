package app.camera;

import androidx.camera.core.d_2;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import quirks.QuirkSet;

/**
 * Extracts the bytes of a JPEG image. Without the {@link IncorrectJpegMetadataQuirk} it copies the
 * image's first plane buffer directly, otherwise it lets the quirk recover the JPEG.
 */
public class JpegBytesExtractor {

    public final IncorrectJpegMetadataQuirk mQuirk;

    public JpegBytesExtractor(QuirkSet quirks) {
        // Null when the set lacks this quirk, which selects the direct-copy path below.
        mQuirk = quirks.get(IncorrectJpegMetadataQuirk.class);
    }

    /**
     * Extracts the JPEG's byte array from the image.
     *
     * @return a byte array that can be written to a {@link ByteBuffer} as a jpeg
     */
    public byte[] toJpegBytes(d_2 image) {
        // If incorrect JpegMetadata reported by devices then trying to recover the image.
        if (mQuirk == null) {
            ByteBuffer buffer = image.m()[0].b();
            // The array length is the buffer's capacity, not its remaining bytes.
            byte[] data = new byte[buffer.capacity()];
            // Explicit to buffer to avoid the issue of the subclass inference.
            ((Buffer) buffer).rewind();
            buffer.get(data);
            return data;
        }
        return mQuirk.j(image);
    }
}
