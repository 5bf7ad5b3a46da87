/*
 * Reads an input stream to its end in 8192-byte chunks and returns the bytes, or null if reading
 * throws or memory runs out. The stream is left open for the caller to close.
 */
package com.eltenix.push.helper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamUtils {
    public static byte[] readStreamToBytes(InputStream inputStream) {
        byte[] data = null;
        try {
            int bufferSize = 8192;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream bufferedOut = new BufferedOutputStream(baos, bufferSize);
            byte[] buffer = new byte[bufferSize];
            int current = 0;
            while ((current = inputStream.read(buffer)) != -1) {
                bufferedOut.write(buffer, 0, current);
            }
            // Without this flush the last partial chunk could stay in the buffer and be missing
            // from the array; a 10000-byte stream is read as 8192 bytes and then 1808.
            bufferedOut.flush();
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return data;
    }
}
