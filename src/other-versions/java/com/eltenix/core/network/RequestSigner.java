/*
 * Signs a request by hashing one string with HashUtils. That string holds the parameters as
 * key=value pairs in sorted key order with no separators, then the body decoded with the default
 * charset, then the secret key. For example, {a=1, b=2} with body "{}" and key K hashes
 * "a=1b=2{}K".
 */
package com.eltenix.core.network;

import com.eltenix.core.utils.encoding.HashUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * @exclude
 * RequestSigner - object to sign POST and GET data
 */
public class RequestSigner
{
    public static final String TAG = RequestSigner.class.getSimpleName();

    public static String sign(TreeMap<String, Object> parameters, byte[] postData, String secretKey)
    {

        StringBuilder str = new StringBuilder();
        for (Map.Entry<String, Object> param : parameters.entrySet())
        {
            str.append(param.getKey()).append("=").append(param.getValue());
        }

        if(postData != null)
        {
            str.append(new String(postData));
        }

        str.append(secretKey);
        return HashUtils.hash(str.toString());
    }
}
