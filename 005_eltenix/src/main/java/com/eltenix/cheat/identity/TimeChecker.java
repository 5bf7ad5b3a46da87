package com.eltenix.cheat.identity;

import android.content.Context;
import android.os.Build;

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
    private long serverTime;

    public void verifyTime(final OnTimeVerifyListener onTimeVerifyListener){
        savedTime = loadSavedTime();
        saveTime();
        if(onTimeVerifyListener == null)
            return;

        if(serverTime == 0) {
            fetchServerTime(new TimestampListener() {
                @Override
                public void onTimestamp(long serverTimestamp) {
                    serverTime = serverTimestamp;
                    onTimeVerifyListener.onVerify(getTimeStatus());
                }
            });
        }else {
            onTimeVerifyListener.onVerify(getTimeStatus());
        }
    }

    private void saveTime() {
        Context localContext = SDKClient.getInstance().getContext();
        try {
            FileOutputStream fos = localContext.openFileOutput("timed", Context.MODE_PRIVATE);
            fos.write(String.valueOf(savedTime).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long loadSavedTime() {
        Context localContext = SDKClient.getInstance().getContext();
        long localTime = System.currentTimeMillis()/1000;
        try {
            String result = "";
            FileInputStream fis = localContext.openFileInput("timed");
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

    private void fetchServerTime(final TimestampListener runnable){
        Request request = new Request(NetworkConsts.MAIN_SERVER  + "/web");
        request.addParameter("f", "get_current_time");
        request.addParameter("id", SDKClient.getInstance().getApplicationKey());
        request.addParameter("uid", Build.SERIAL);
        request.setNeedSigned(true);

        RequestTask task = new RequestTask(new OnRequestSend(){

            @Override
            public void OnSend(Response response) {
                try {
                    if(!response.getResponseMessage().equals("")) {
                        JSONObject responseObject = new JSONObject(response.getResponseMessage());
                        if (responseObject.has("time")) {
                            if(runnable != null) {
                                runnable.onTimestamp(responseObject.optLong("time"));
                            }
                        }
                    }else
                    {
                        runnable.onTimestamp(DeviceUtils.getCurrentUnixTime());
                    }
                } catch (JSONException e) {
                }
            }
        });

        task.execute(request);
    }

    public TimeStatus getTimeStatus(){
        long currentTimeStamp = System.currentTimeMillis()/1000;
        if(savedTime > currentTimeStamp + 3600 || serverTime > currentTimeStamp + 3600){
            return TimeStatus.Rewind;
        }else if(serverTime + 3600 < currentTimeStamp){
            return TimeStatus.Forward;
        }else{
            return TimeStatus.Valid;
        }
    }
}
