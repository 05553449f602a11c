/*
 * Reads an entire InputStream into a byte array, with readFileResource turning a null stream into
 * an IOException; neither method closes the stream.
 */
package com.dranoto.mvfacerecognizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads all bytes from the given stream and returns them.
     */
    public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[4096];

        // read returns -1 at end of stream, and only nRead bytes are written because the last
        // chunk may be partial. For example, 10000 bytes arrive as 4096, 4096 and 1808.
        while((nRead = inputStream.read(data)) != -1){
            buffer.write(data, 0, nRead);
        }
        buffer.flush();

        return buffer.toByteArray();
    }

    public static byte[] readFileResource(InputStream stream) throws IOException {
        // A null stream becomes an IOException instead of a NullPointerException.
        if (stream == null) {
            throw new IOException("cannot find resource: ");
        }

        return getBytesFromInputStream(stream);
    }
}
