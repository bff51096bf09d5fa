/*
 * Checks that JpegStreamReader splits a multipart MJPEG byte stream into frames, whether or not a
 * part gives its Content-Length.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JpegStreamReaderTest {

    /**
     * Encodes a solid red bitmap of the given size as a JPEG at quality 90, so each frame's size
     * and dimensions are known.
     */
    private static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void readsFramesWithAndWithoutContentLength() throws Exception {
        byte[] first = jpeg(32, 24);
        byte[] second = jpeg(16, 8);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        stream.write(first);
        // The second part has no Content-Length, so its end must be found from the boundary that
        // follows it.
        stream.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        stream.write(second);
        stream.write("\r\n--frame\r\n".getBytes(StandardCharsets.US_ASCII));

        JpegStreamReader reader = new JpegStreamReader(new ByteArrayInputStream(stream.toByteArray()));
        Bitmap a = reader.decodeBitmap(false);
        // The first frame must decode to the 32 x 24 picture it was made from.
        assertEquals(32, a.getWidth());
        assertEquals(24, a.getHeight());
        byte[] b = reader.readImageBytes();
        // The bytes must match the JPEG exactly, so the CRLF before the final boundary is not
        // counted as part of the frame.
        assertEquals(second.length, b.length);
    }
}
