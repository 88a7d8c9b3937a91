// Stand-in for CameraX's IncorrectJpegMetadataQuirk: recovers the JPEG (SOI..EOI) from an image's first plane.
package androidx.camera.core.internal.compat.quirk;

import androidx.camera.core.d_2;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class IncorrectJpegMetadataQuirk {

    /** Returns the bytes from the first SOI marker through the last EOI marker after it. */
    public byte[] j(d_2 image) {
        ByteBuffer buffer = image.m()[0].b().duplicate();
        buffer.position(0);
        byte[] data = new byte[buffer.limit()];
        buffer.get(data);

        int soi = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                soi = i;
                break;
            }
        }
        if (soi < 0) {
            return data;
        }
        int end = data.length;
        for (int i = data.length - 2; i >= soi + 2; i--) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                end = i + 2;
                break;
            }
        }
        return Arrays.copyOfRange(data, soi, end);
    }
}
