/*
 * Produces lowercase hex MD5 digests of UTF-8 strings, returning a fixed digest if hashing fails;
 * a null input throws uncaught.
 */
package com.eltenix.core.utils.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String md5(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(input.getBytes("UTF-8"));
            return toHex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "cfcd208495d565ef66e7dff9f98764da"; // md5("0")
    }

    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; ++i) {
            int b = (bytes[i] >>> 4) & 0x0F;

            boolean twoHalfs = false;
            // The body runs twice per byte because the toggle becomes true, then false: high
            // nibble first, then low. For the negative byte 0xA5 the 0x0F mask after the
            // sign-extending shift still yields 10, so 'a' and then '5' are appended.
            do {
                if ((0 <= b) && (b <= 9)) {
                    hex.append((char) ('0' + b));
                } else {
                    hex.append((char) ('a' + (b - 10)));
                }

                b = bytes[i] & 0x0F;
            } while (twoHalfs = !twoHalfs);

        }
        return hex.toString();

    }
}
