/*
 * Describes an HTTP request: a base URL, sorted query parameters, an optional body, and flags for
 * signing and for keeping a redirect. Supplying a body, through the second constructor or
 * setPostData, switches the method to POST. getFullUrl builds the final address from the
 * parameters. When signing is on and SDKClient has a secret key, it also appends a signature from
 * RequestSigner. CoreAsyncTask sends the result, using getZippedPostData for the body.
 */
package com.eltenix.core.network;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.encoding.TextEncoder;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.util.TreeMap;

/**
 * @exclude
 * Request - object for creating request
 */
public class Request
{
    public static final String TAG = Request.class.getSimpleName();

    private String url;
    private boolean needSigned = false;
    private boolean waitRedirect = false;
    /**
     * TreeMap keeps keys sorted, so the query string and the signature see the parameters in the
     * same order.
     */
    private TreeMap<String, Object> parameters;
    private byte[] postData;
    private HttpMethod httpMethod;

    public Request(String url)
    {
        httpMethod = HttpMethod.GET;

        this.url = url;
        this.parameters = new TreeMap<String, Object>();
    }

    public Request(String url, byte[] postData)
    {
        httpMethod = HttpMethod.POST;

        this.url = url;
        this.postData = postData;
        this.parameters = new TreeMap<String, Object>();
    }

    public void addParameter(String name, Object value)
    {
        // Null names and null values are ignored, so this method never stores them.
        if(name != null && value != null)
        {
            parameters.put(name, value);
        }
    }

    public String getUrl()
    {
        return url;
    }

    public byte[] getPostData()
    {
        return postData;
    }

    public byte[] getZippedPostData()
    {
        // If compression fails, the raw body is returned; a null body makes gzip.write throw, so
        // the result is then null.
        byte[] res = postData;
        try
        {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(os);
            gzip.write(postData);
            gzip.flush();
            gzip.close();
            res = os.toByteArray();
            os.close();
        }
        catch(Exception ex){
        	CoreLog.e("ElteNix", "", ex);
        }
        return res;
    }

    public HttpMethod getHttpMethod()
    {
        return httpMethod;
    }

    public boolean isNeedSigned()
    {
        return needSigned;
    }

    public void setPostData(byte[] postData)
    {
        httpMethod = HttpMethod.POST;
        this.postData = postData;
    }

    public String getFullUrl()
    {
        // Example without signing: parameters a=1 and b=2 build "?a=1&b=2&", the trailing "&" is
        // dropped, and the result is url + "/?a=1&b=2".
        StringBuilder urlBuilder = new StringBuilder();

        if(parameters.size() > 0)
        {
            urlBuilder.append("?");
            try {
                for (java.util.Map.Entry<String, Object> param : parameters.entrySet()) {
                    // Values pass through TextEncoder with UTF-8; keys are appended unchanged.
                    urlBuilder.append(param.getKey()).append("=").append(param.getValue() == null ? "" : TextEncoder.encode(param.getValue().toString(), "UTF-8")).append("&");
                }
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }

        // With signing, the trailing "&" stays and is followed by s=<signature>, e.g.
        // "?a=1&s=..."; with no parameters only "?s=..." is built. The signature covers the raw
        // values and the unzipped body.
        if(needSigned && SDKClient.getInstance().getSecretKey() != null)
        {
            String secretKey = SDKClient.getInstance().getSecretKey();
            String sign = RequestSigner.sign(parameters, postData, secretKey);
            if(urlBuilder.length() == 0) urlBuilder.append("?");
            urlBuilder.append("s").append("=").append(sign);
        }else{
            // drop the trailing '&' (or a lone '?')
            if(urlBuilder.length() > 0) urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }

        // With no parameters and no signature, the base URL is returned unchanged.
        if(urlBuilder.length() == 0)
        {
            return this.url;
        }

        return this.url + "/" + urlBuilder.toString();
    }

    public void setNeedSigned(boolean needSigned)
    {
        this.needSigned = needSigned;
    }

    public void copyParametersFromRequest(Request request)
    {
        // Copies every entry of the other request, overwriting entries that have the same key.
        for (java.util.Map.Entry<String, Object> param : request.parameters.entrySet())
        {
        	parameters.put(param.getKey(), param.getValue());
        }
    }

    public void setNeedRedirect(boolean isWaitRedirect)
    {
        waitRedirect = isWaitRedirect;
    }

    public boolean isWaitRedirect()
    {
        return waitRedirect;
    }
}
