/*
 * Stream helpers: copyToStream pumps bytes through a 1024-byte buffer until end of stream and then
 * flushes, streamToString gathers a stream in memory through copyToStream and decodes it as UTF-8,
 * and safeCloseStream closes a possibly null Closeable while swallowing IOException.
 */
package com.tortaza.sdk.ads.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    private static final int BUFFER_SIZE = 1024;

    public static void safeCloseStream(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                // just print stack trace
                e.printStackTrace();
            }
        }
    }

    public static void copyToStream(InputStream pFrom, OutputStream pTo)
            throws IOException {
        if (pFrom == null) {
            // Logging does not stop execution, so a null stream still reaches read below and
            // throws.
            Log.e("ADERROR","null pFrom");
        }
        if (pTo == null) {
            Log.e("ADERROR", "null pTo");
        }
        byte[] readData = new byte[BUFFER_SIZE];
        int i = 0;
        // read returns the count actually filled, which may be less than the buffer, so only that
        // many bytes are written.
        while ((i = pFrom.read(readData)) != -1) {
            pTo.write(readData, 0, i);
        }
        pTo.flush();
    }

    public static String streamToString(InputStream pFrom) throws IOException {
        final String nullMsg = "streamToString argument is==null !!! ";
        ByteArrayOutputStream os = null;
        if (pFrom == null) {
            Log.e("ADERROR", nullMsg);
        }
        try {
            os = new ByteArrayOutputStream();
            copyToStream(pFrom, os);
            // Decoding happens only after the whole stream is buffered, so a multibyte UTF-8
            // character split across reads stays intact.
            return new String(os.toByteArray(), "UTF-8");
        } finally {
            Close.safeClose(os);
        }
    }
}
