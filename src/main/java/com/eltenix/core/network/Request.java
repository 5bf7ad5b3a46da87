/*
 * Describes one HTTP call: a base URL, sorted query parameters, an optional POST body, and flags
 * for signing and for capturing a redirect; CoreAsyncTask consumes it. getFullUrl turns the
 * parameters into a query string. When signing is on and SDKClient holds a secret key, it also
 * appends an s parameter that RequestSigner computes from the same parameters and body. The
 * one-argument constructor makes a GET, while the body constructor or setPostData switches the
 * request to POST.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.hash.UrlEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

public class Request {

    public static final String TAG = "Request";

    private HttpMethod httpMethod;
    /**
     * A TreeMap keeps keys sorted, so the query string and the signature input list parameters in
     * the same order whatever order they were added in.
     */
    private TreeMap<String, Object> parameters;
    private byte[] postData;
    private String url;
    private boolean needSigned = false;
    private boolean waitRedirect = false;

    public Request(String url) {
        httpMethod = HttpMethod.GET;
        this.url = url;
        parameters = new TreeMap<>();
    }

    public Request(String url, byte[] postData) {
        httpMethod = HttpMethod.POST;
        this.url = url;
        this.postData = postData;

        parameters = new TreeMap<>();
    }

    public void addParameter(String key, Object value) {
        // Null keys or values are silently dropped, and adding an existing key overwrites its
        // value.
        if (key != null && value != null) {
            parameters.put(key, value);
        }
    }

    public String getUrl() {
        return url;
    }

    public byte[] getPostData() {
        return postData;
    }

    public byte[] getZippedPostData() {
        // Falls back to the uncompressed bytes if gzip fails, so the caller may get either form.
        byte[] zipData = postData;


        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bos);
            gz.write(postData);
            gz.flush();
            // Closing the gzip stream writes its trailer, which is why the byte array is read only
            // afterwards.
            gz.close();
            zipData = bos.toByteArray();
            bos.close();
        } catch (Exception e) {
            CoreLog.e("ElteNix", "", e);
        }

        return zipData;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public boolean isNeedSigned() {
        return needSigned;
    }

    public void setPostData(byte[] postData) {
        this.httpMethod = HttpMethod.POST;
        this.postData = postData;
    }

    public String getFullUrl() {

        StringBuilder builder = new StringBuilder();

        if (parameters.size() > 0) {
            builder.append("?");
            try {
                // Every pair ends with "&"; the trailing one is either removed below or followed
                // by the s parameter.
                for (Map.Entry entry : parameters.entrySet()) {
                    builder.append(entry.getKey());
                    builder.append("=");
                    // Values are URL-encoded here while keys are appended as they are;
                    // RequestSigner receives the unencoded values.
                    String value = entry.getValue() == null ? "" : UrlEncoder.encode(entry.getValue().toString(), "UTF-8");
                    builder.append(value);
                    builder.append("&");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (needSigned && SDKClient.getInstance().getSecretKey() != null) {
            String secretKey = SDKClient.getInstance().getSecretKey();

            // Example: params {a=1, b=2} give "?a=1&b=2&s=<md5>", and no params give "?s=<md5>".
            if (builder.length() == 0) builder.append("?");
            builder.append("s").append("=").append(RequestSigner.sign(parameters, postData, secretKey));
        } else {
            // Example: {a=1, b=2} builds "?a=1&b=2&", and removing the last character leaves
            // "?a=1&b=2".
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
        }

        if (builder.length() == 0) {
            return url;
        } else {
            // The query follows a "/", so base url U with {a=1} becomes "U/?a=1".
            return url + "/" + builder.toString();
        }
    }

    public void setNeedSigned(boolean needSigned) {
        this.needSigned = needSigned;
    }

    public void copyParametersFromRequest(Request request) {
        for (Map.Entry entry : request.parameters.entrySet()) {
            // Entries from the other request overwrite same-named ones here; the String cast holds
            // because parameters only receive String keys.
            parameters.put((String) entry.getKey(), entry.getValue());
        }
    }

    public void setNeedRedirect(boolean isWaitRedirect) {
        this.waitRedirect = isWaitRedirect;
    }

    public boolean isWaitRedirect() {
        return waitRedirect;
    }
}
