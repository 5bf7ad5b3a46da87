/*
 * Stores the network storage from a send callback on the client, then fetches the advertiser id
 * before starting init.
 */
package com.eltenix.core.logic;

import android.os.Handler;

import com.eltenix.core.network.OnRequestSend2;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.OnGetUdid;

final class NetworkStorageListener implements OnRequestSend2
{
    SDKClient client;

    NetworkStorageListener(SDKClient client)
    {
        this.client = client;
    }

    @Override
    public void OnSend(NetworkStorage storage)
    {
        client.networkStorage = storage;
        DeviceUtils.getAdvertiserID(client.context, new OnGetUdid()
        {
            
            @Override
            public void onGet(String input)
            {
                // Ignores the id itself and posts init to the main looper, so it runs on the main
                // thread.
                new Handler(client.context.getMainLooper()).post(new MainLooperInitTask(NetworkStorageListener.this));
            }
        });
    }
}
