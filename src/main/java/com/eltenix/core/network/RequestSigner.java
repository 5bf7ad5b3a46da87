/*
 * Computes the request signature by passing Md5Hasher.md5 a string made of the sorted key=value
 * pairs with no separators, then the body decoded as text, then the secret key.
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.hash.Md5Hasher;

import java.util.Map;
import java.util.TreeMap;

public class RequestSigner {

    public static String sign(TreeMap<String, Object> parameters, byte[] postData, String secretKey) {
        StringBuilder builder = new StringBuilder();
        // Example: {a=1, b=2} with no body and key K gives the input "a=1b=2K".
        for (Map.Entry entry : parameters.entrySet()) {
            builder.append(entry.getKey());
            builder.append("=");
            builder.append(entry.getValue());
        }

        if (postData != null) {
            builder.append(new String(postData));
        }

        builder.append(secretKey);

        return Md5Hasher.md5(builder.toString());
    }
}
