// Stand-in for CameraX's (obfuscated) image proxy: an image made of planes, each with a byte buffer.
package androidx.camera.core;

import java.nio.ByteBuffer;

public class d_2 {
    private final a[] planes;

    public d_2(a[] planes) {
        this.planes = planes;
    }

    /** The image's planes. */
    public a[] m() {
        return planes;
    }

    /** A plane of the image. */
    public static final class a {
        private final ByteBuffer buffer;

        public a(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        /** The plane's buffer. */
        public ByteBuffer b() {
            return buffer;
        }
    }
}
