/*
 * Sends one HTTP Request on a background thread and hands the resulting Response to an
 * OnRequestSend listener on the main thread. doInBackground checks the INTERNET permission and
 * calls sendRequest. sendRequest opens the address from Request.getFullUrl, writes the gzipped
 * body for POST requests, reads the whole reply with readStream and, when asked, keeps the
 * Location header. Any failure, including a missing permission, yields a Response with code 0 and
 * an empty message instead of an exception.
 */
package com.eltenix.core.network;

import android.Manifest;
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

/**
 * AsyncTask for loading data to web
 * @exclude
 */
public class CoreAsyncTask extends AsyncTask<Request, Object, Response>
{
    public static final String TAG = CoreAsyncTask.class.getSimpleName();

    @Override
    protected Response doInBackground(Request... params)
    {
        // Only the first request passed to execute is sent.
        Request req = params[0];
        Response response = null;

        if (SDKClient.getInstance().getContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)
        {
            CoreLog.e("ElteNix", "Permission denied (missing INTERNET permission?)");
            return new Response(0,"");
        }

        // A null request leaves response null, so the listener receives null.
        if(req != null) {
            response = sendRequest(req);
        }

        return response;
    }
    
    /**
     * Set only by the constructor; when it is null the result is discarded.
     */
    private OnRequestSend listener;

    @Override
    protected void onPostExecute(Response response)
    {
        super.onPostExecute(response);
        if(listener != null) {
            listener.OnSend(response);
        }
    }

    public CoreAsyncTask(OnRequestSend onRequestSend)
    {
        this.listener = onRequestSend;
    }

    private Response sendRequest(Request request) {
        Response response;
        HttpURLConnection urlConnection = null;
        try
        {
            URL url = new URL(request.getFullUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx status and its Location header reach the caller
            // when isWaitRedirect is set.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setConnectTimeout(10000);

            CoreLog.d("ElteNix", "URL: "+ url.toString());
            if (request.getHttpMethod() == HttpMethod.POST && request.getPostData() != null)
            {
                CoreLog.d("ElteNix", "POST: " + new String(request.getPostData()));

                urlConnection.setDoOutput(true);
                OutputStream out = urlConnection.getOutputStream();
                // The body sent is the gzip form from getZippedPostData, while the log above shows
                // the raw bytes.
                out.write(request.getZippedPostData());
                out.flush();
                out.close();
            }
            CoreLog.d("ElteNix", "Code: "+ urlConnection.getResponseCode());
            // HttpURLConnection throws here for statuses of 400 and above, so those end in the
            // catch with code 0 rather than the server's status.
            String responseString = readStream(urlConnection.getInputStream());
            CoreLog.d("ElteNix", "Response: "+ responseString);
            response = new Response(urlConnection.getResponseCode(),responseString);
            if(request.isWaitRedirect())
            {
                String redirectUrl = urlConnection.getHeaderField("Location");
                response.setRedirectUrl(redirectUrl);
            }
        } catch (Exception e)
        {
        	e.printStackTrace();
            CoreLog.e("ElteNix", e.toString());
            response = new Response(0,"");
        } finally
        {
            // disconnect runs on success and on failure alike.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
        return response;
    }

    private static String readStream(InputStream is) throws IOException
    {
        // Reads in 32 KB chunks until read returns -1, then decodes with the platform default
        // charset.
        byte[] bytes = new byte[32768];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;

        while ((ch = is.read(bytes)) > 0)
        {
            bos.write(bytes, 0, ch);
        }

        return new String(bos.toByteArray());
    }
}
