/*
 * Runs one Request over HttpURLConnection on an AsyncTask worker thread and hands the Response to
 * an OnRequestSend listener on the main thread. A missing INTERNET permission, or any exception
 * during the exchange, becomes a Response with code 0 and an empty body, which callers treat as an
 * error or an empty reply.
 */
package com.eltenix.cheat.network;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.CoreAsyncTask;
import com.eltenix.core.network.HttpMethod;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RequestTask extends AsyncTask<Request, Object, Response> {
    public static final String TAG = CoreAsyncTask.class.getSimpleName();

    private OnRequestSend listener;

    public RequestTask(OnRequestSend listener) {
        this.listener = listener;
    }

    /**
     * Only the first request passed is used, and a null request leaves the response null.
     */
    protected Response checkAndFetch(Request... params) {
        Request request = params[0];
        Response response = null;

        if (SDKClient.getInstance().getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            Log.e("ElteNixCheat", "Permission denied (missing INTERNET permission?)");
            return new Response(0, "");
        }
            if (request != null) {
                response = sendRequest(request);
            }

        return response;
    }

    protected void deliverResult(Response res) {
        super.onPostExecute(res);

        if (listener != null) {
            listener.OnSend(res);
        }
    }

    /**
     * A body is written, as the bytes from getZippedPostData, only for a POST request with post
     * data set; otherwise the connection keeps its default GET. HttpURLConnection throws when the
     * input stream of a 4xx or 5xx reply is read, so those replies also end up with code 0.
     */
    private Response sendRequest(Request request) {
        Response response;
        try {
            URL url = new URL(request.getFullUrl());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            if(request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null) {
                urlConnection.setDoOutput(true);
                OutputStream os = urlConnection.getOutputStream();
                os.write(request.getZippedPostData());
                os.flush();
                os.close();
            }

            String responseString = readStream(urlConnection.getInputStream());
            response = new Response(urlConnection.getResponseCode(), responseString);
        } catch (Exception e) {
            response = new Response(0, "");
        }
        return response;
    }

    /**
     * Copies the stream through a 32 KB buffer until read returns no more bytes, then decodes the
     * result with the platform default charset.
     */
    private static String readStream(InputStream in) throws IOException {
        int byteRead = 0;
        byte[] buffer = new byte[32768];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((byteRead = in.read(buffer)) > 0) {
            bos.write(buffer, 0, byteRead);
        }
        return new String(bos.toByteArray());
    }

    @Override
    protected void onPostExecute(Response result) {
        deliverResult(result);
    }

    @Override
    protected Response doInBackground(Request... params) {
        return checkAndFetch(params);
    }
}
