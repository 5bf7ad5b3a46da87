/*
 * Derives an identifier by hashing the device's ANDROID_ID setting with SHA-1 and returning the
 * 40-character lowercase hex digest. It returns null when the setting cannot be read or hashing
 * fails.
 */
package com.eltenix.core.identity;

import android.content.Context;
import android.provider.Settings;

import com.eltenix.core.utils.log.CoreLog;

import java.security.MessageDigest;

public class OdinIdProvider {

    public static String getOdinId(Context context) {
        String androidId;
        try {
                // Any exception while reading the setting is logged and yields null.
                androidId = Settings.System.getString(context.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        		CoreLog.i("ElteNix", "Error generating ODIN-1: ", e);
                return null;
        }
        return sha1Hex(androidId);
    }
    
    private static String sha1Hex(String id) {
            try { 
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    // ISO-8859-1 encodes one byte per character, so id.length() covers every byte.
                    md.update(id.getBytes("iso-8859-1"), 0, id.length());
                    byte[] sha1hash = md.digest();
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < sha1hash.length; i++) {
                            // Each byte yields two hex digits, high nibble first, as the do-while
                            // body runs twice; e.g. byte 0xA3 yields 'a' then '3'.
                            int halfbyte = (sha1hash[i] >>> 4) & 0x0F;
                            int twoHalfs = 0;
                            do {
                                    if ((0 <= halfbyte) && (halfbyte <= 9)) {
                                            buf.append((char) ('0' + halfbyte));
                                    } else { 
                                            buf.append((char) ('a' + (halfbyte - 10)));
                                    }
                                    halfbyte = sha1hash[i] & 0x0F;
                            } while (twoHalfs++ < 1);
                    }
                    return buf.toString();
            } catch (Exception ex) { 
                    CoreLog.i("ODIN", "Error generating generating SHA-1: ", ex);
                    return null;
            }
    } 
}
