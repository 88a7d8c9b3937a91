package app.camera;

import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.Quirks;
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Extracts the bytes of a JPEG image. Without the {@link IncorrectJpegMetadataQuirk} it copies the
 * image's first plane buffer directly, otherwise it lets the quirk recover the JPEG.
 */
public class JpegBytesExtractor {

    public final IncorrectJpegMetadataQuirk mQuirk;

    public JpegBytesExtractor(Quirks quirks) {
        // Null when the set lacks this quirk, which selects the direct-copy path below.
        mQuirk = quirks.get(IncorrectJpegMetadataQuirk.class);
    }

    /**
     * Extracts the JPEG's byte array from the image.
     *
     * @return a byte array that can be written to a {@link ByteBuffer} as a jpeg
     */
    public byte[] toJpegBytes(ImageProxy image) {
        // If incorrect JpegMetadata reported by devices then trying to recover the image.
        if (mQuirk == null) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            // The array length is the buffer's capacity, not its remaining bytes.
            byte[] data = new byte[buffer.capacity()];
            // Explicit to buffer to avoid the issue of the subclass inference.
            ((Buffer) buffer).rewind();
            buffer.get(data);
            return data;
        }
        return mQuirk.jpegImageToJpegByteArray(image);
    }
}
