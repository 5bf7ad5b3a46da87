/*
 * Runs one Request on an AsyncTask background thread over HttpURLConnection and hands the
 * resulting Response to an OnRequestSend listener when it finishes. doInBackground first checks
 * the INTERNET permission through the SDKClient context. executeRequest then opens the connection,
 * writes gzip-compressed body bytes for POST requests, reads the whole reply as text and wraps it
 * with the status code. Any exception on that path becomes a Response with code 0 and an empty
 * message, so the listener gets a failed Response rather than an exception.
 */
package com.eltenix.core.network;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CoreAsyncTask extends AsyncTask<Request, Object, Response> {

    public static final String TAG = CoreAsyncTask.class.getSimpleName();

    /**
     * May be null, in which case onPostExecute drops the result.
     */
    private OnRequestSend listener;

    public CoreAsyncTask(OnRequestSend listener) {
        this.listener = listener;
    }


    private Response executeRequest(Request request) {
        Response responseObject = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(request.getFullUrl());


            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 10000 ms, so a stalled server ends in the catch branch with code 0
            // after about ten seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            CoreLog.d("ElteNix", "URL: " + url.toString());
            // A body is written only when the request is POST and its data is non-null; otherwise
            // nothing is written and the connection keeps its default method.
            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                CoreLog.d("ElteNix", "POST: " + new String(request.getPostData()));
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                // The log line shows the raw body, but the bytes sent come from getZippedPostData,
                // which is gzip-compressed unless compression failed.
                os.write(request.getZippedPostData());
                os.flush();
                os.close();
            }


            CoreLog.d("ElteNix", "Code: " + conn.getResponseCode());
            // HttpURLConnection throws from getInputStream for status codes of 400 and above, so
            // such replies land in the catch branch and report code 0 instead of their real code.
            final InputStream inputStream = conn.getInputStream();
            String responseFromServer = readStream(inputStream);

            CoreLog.d("ElteNix", "Response: " + responseFromServer);
            responseObject = new Response(conn.getResponseCode(), responseFromServer);
            // The Location header is copied only when the request asked for it, and it stays null
            // when the server sent none.
            if (request.isWaitRedirect()) {
                responseObject.setRedirectUrl(conn.getHeaderField("Location"));
            }

        } catch (Exception e)
        {
            e.printStackTrace();
            CoreLog.e("ElteNix", e.toString());
            // A failure is reported as code 0 with an empty message, the same shape doInBackground
            // uses when the permission is missing.
            responseObject = new Response(0, "");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseObject;
    }

    private static String readStream(InputStream stream) throws IOException {
        byte[] buffer = new byte[4096];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int n;
        // Collects bytes in memory until end of stream, then decodes them with the platform
        // default charset.
        while ((n = stream.read(buffer)) > 0) {
            os.write(buffer, 0, n);
        }
        return new String(os.toByteArray());
    }

    @Override
    protected Response doInBackground(Request... requests) {
        // Only the first request is executed; any further requests passed to execute are ignored.
        Request request = requests[0];
        int permissionCheck = SDKClient.getInstance().getContext().checkCallingOrSelfPermission("android.permission.INTERNET");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            if (null != request) {
                return executeRequest(request);
            }
            // A null request yields a null Response, so listeners must handle null as well as code
            // 0.
            return null;
        } else {
            CoreLog.e("ElteNix", "Permission denied (missing INTERNET permission?)");
        }

        //permission is not granted
        return new Response(0, "");
    }

    @Override
    protected void onPostExecute(Response response) {
        super.onPostExecute(response);
        if (null != listener) {
            // Runs on the main thread with the doInBackground result, which may be null.
            listener.OnSend(response);
        }
    }

}
