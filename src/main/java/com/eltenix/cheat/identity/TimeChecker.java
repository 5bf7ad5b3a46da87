/*
 * Detects device clock tampering by comparing the current clock with two references: the time
 * saved to a private file on the previous check, and a server timestamp advanced by the time
 * elapsed since boot. Each verifyTime call first reads the old file value and then overwrites it
 * with now. The server time is fetched only while none is cached, and after that it stays in the
 * singleton's fields for later calls.
 */
package com.eltenix.cheat.identity;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import com.eltenix.cheat.consts.TimeStatus;
import com.eltenix.cheat.listener.OnTimeVerifyListener;
import com.eltenix.cheat.listener.TimestampListener;
import com.eltenix.cheat.network.RequestTask;
import com.eltenix.core.data.consts.NetworkConsts;
import com.eltenix.core.logic.SDKClient;
import com.eltenix.core.network.OnRequestSend;
import com.eltenix.core.network.Request;
import com.eltenix.core.network.Response;
import com.eltenix.core.utils.DeviceUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeChecker {
    private static TimeChecker instance;

    public static  TimeChecker getInstance(){
        if(instance == null){
            instance = new TimeChecker();
        }
        return instance;
    }

    private TimeChecker(){}

    private long launchTime = System.currentTimeMillis()/1000;
    private long savedTime;
    /**
     * Stays 0 until the first server reply arrives; verifyTime uses 0 to decide that a fetch is
     * still needed.
     */
    private long serverTime;
    /** Seconds since boot when serverTime arrived, so a cached serverTime can be moved on. */
    private long serverTimeReceived;

    public void verifyTime(final OnTimeVerifyListener onTimeVerifyListener){
        // The previous value must be read before saveTime overwrites it, or the rewind check would
        // only compare the clock with itself.
        savedTime = loadSavedTime();
        saveTime();
        // Without a listener the call still records the current time for the next check.
        if(onTimeVerifyListener == null)
            return;

        if(serverTime == 0) {
            fetchServerTime(new TimestampListener() {
                @Override
                public void onTimestamp(long serverTimestamp) {
                    serverTime = serverTimestamp;
                    // Uses the boot-relative clock, which changes to the wall clock do not move.
                    serverTimeReceived = SystemClock.elapsedRealtime()/1000;
                    onTimeVerifyListener.onVerify(getTimeStatus());
                }
            });
        }else {
            onTimeVerifyListener.onVerify(getTimeStatus());
        }
    }

    private void saveTime() {
        Context localContext = SDKClient.getInstance().getContext();
        // MODE_PRIVATE replaces the file's content, so only the latest timestamp, in seconds as
        // decimal text, is kept.
        try (FileOutputStream fos = localContext.openFileOutput("timed", Context.MODE_PRIVATE)) {
            fos.write(String.valueOf(System.currentTimeMillis()/1000).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long loadSavedTime() {
        Context localContext = SDKClient.getInstance().getContext();
        long localTime = System.currentTimeMillis()/1000;
        // Reads the file byte by byte as characters. Any failure, such as a missing file or
        // content that is not a number, falls back to the current time, which cannot trigger the
        // rewind check.
        try (FileInputStream fis = localContext.openFileInput("timed")) {
            String result = "";
            while(fis.available() > 0) {
                char current = (char)fis.read();
                result += String.valueOf(current);
            }
            return Long.parseLong(result);
        } catch (Exception e) {
            //first time starts
            return localTime;
        }
    }

    private void fetchServerTime(final TimestampListener listener){
        Request request = new Request(NetworkConsts.MAIN_SERVER  + "/web");
        request.addParameter("f", "get_current_time");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.addParameter("uid", Build.SERIAL);
        request.setNeedSigned(true);

        RequestTask task = new RequestTask(new OnRequestSend(){

            @Override
            public void OnSend(Response response) {
                try {
                    // An empty body, which RequestTask returns for failed requests, falls back to
                    // DeviceUtils.getCurrentUnixTime(). A body that lacks a time field or is not
                    // JSON never calls the listener, so the caller's listener is not notified
                    // either.
                    if(!response.getResponseMessage().equals("")) {
                        JSONObject responseObject = new JSONObject(response.getResponseMessage());
                        if (responseObject.has("time")) {
                            if(listener != null) {
                                listener.onTimestamp(responseObject.optLong("time"));
                            }
                        }
                    }else
                    {
                        listener.onTimestamp(DeviceUtils.getCurrentUnixTime());
                    }
                } catch (JSONException e) {
                }
            }
        });

        task.execute(request);
    }

    /**
     * Returns Rewind when the saved time or the server time is more than 3600 s ahead of the
     * device clock, Forward when the device clock is more than 3600 s ahead of the server time,
     * and otherwise Valid. Example: serverTime 1000000 received 500 s after boot, read 800 s after
     * boot, gives serverTimeNow 1000300. A device clock of 1005000 exceeds 1000300 + 3600 =
     * 1003900, so the result is Forward.
     */
    public TimeStatus getTimeStatus(){
        long currentTimeStamp = System.currentTimeMillis()/1000;
        // Advances the cached server time by the seconds elapsed since it was received.
        long serverTimeNow = serverTime + SystemClock.elapsedRealtime()/1000 - serverTimeReceived;
        if(savedTime > currentTimeStamp + 3600 || serverTimeNow > currentTimeStamp + 3600){
            return TimeStatus.Rewind;
        }else if(serverTimeNow + 3600 < currentTimeStamp){
            return TimeStatus.Forward;
        }else{
            return TimeStatus.Valid;
        }
    }
}
