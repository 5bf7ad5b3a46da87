/*
 * Percent-encodes a string byte by byte in a chosen charset.
 */
package com.eltenix.core.utils.hash;

import java.io.UnsupportedEncodingException;

public class UrlEncoder {

	public static String encode(String s, String charset) {
        byte[] bytes;
        try {
            bytes = s.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        StringBuilder out = new StringBuilder(bytes.length);

        for (int i = 0; i < bytes.length; i++) {
            // Maps the signed Java byte to 0..255, for example -61 to 195.
            int unsigned = (bytes[i] < 0) ? bytes[i] + 256 : (int) bytes[i];

            // Control bytes, space, DEL, every byte above 0x7F and the listed ASCII characters are
            // escaped; other printable ASCII, including '/', '&' and '=', passes through
            // unchanged.
            if ((unsigned <= 0x20) || (unsigned >= 0x7f) || 
                    (unsigned == (int) '\"') ||
                    (unsigned == (int) '%') ||
                    (unsigned == (int) '<') ||
                    (unsigned == (int) '>') ||
                    (unsigned == (int) ' ') ||
                    (unsigned == (int) '[') ||
                    (unsigned == (int) '\\') ||
                    (unsigned == (int) ']') ||
                    (unsigned == (int) '^') ||
                    (unsigned == (int) '`') || 
                    (unsigned == (int) '{') ||
                    (unsigned == (int) '|') ||
                    (unsigned == (int) '}')) {
                // Two uppercase hex digits: a space becomes %20, so "main menu" becomes
                // "main%20menu", and byte 195 becomes %C3.
                out.append(String.format("%%%02X", unsigned));        	
            } else {
                out.append((char) unsigned);
            }
        }

        return out.toString();
	}
}
