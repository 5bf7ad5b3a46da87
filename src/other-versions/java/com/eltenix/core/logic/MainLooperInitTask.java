/*
 * Runs the SDK's startup work on the main thread once network settings and the advertising id are
 * available. On first run it loads the users storage and moves any old single-user data, metrics
 * and session storages into it under the stored user id, then deletes the old files. It then fills
 * in the ad id and user udid, and schedules the periodic metrics send. It flags a first launch on
 * new installs and sends the latest events. Finally it drains the pending task queue and marks the
 * session as started.
 */
package com.eltenix.core.logic;

import com.eltenix.core.ElteNix;
import com.eltenix.core.logic.session.SessionManager;
import com.eltenix.core.utils.DeviceUtils;
import com.eltenix.core.utils.IOUtils;
import com.eltenix.core.utils.InstallUtils;
import com.eltenix.core.utils.log.CoreLog;

import java.util.Iterator;

final class MainLooperInitTask implements Runnable
{
    private NetworkStorageListener listener;

    MainLooperInitTask(NetworkStorageListener listener)
    {
        this.listener = listener;
    }
    
    @Override
    public void run()
    {
        SDKClient client = listener.client;
        
        // storageLoaded guards the load and migration, so a repeated run keeps the storages
        // already in memory.
        if(!client.storageLoaded)
        {
            client.usersStorages = IOUtils.loadStorage(client.context, UsersStorage.class, "UsersStorages");
            // Move data of the old single-user storages into the users storage
            if(IOUtils.isStorageExist(client.context, DataStorage.TAG))
            {
                DataStorage dataStorage = IOUtils.loadDataStorage(client.context);
                MetricsStorage metricsStorage = IOUtils.loadStorage(client.context, MetricsStorage.class, "MetricsStorage");
                SessionManager manager = IOUtils.loadStorage(client.context, SessionManager.class, "com.eltenix.core.logic.session.b");
                String userId = dataStorage.getUserId();
                metricsStorage.setUserId(userId);
                metricsStorage.setLevel(dataStorage.getLevel(), null, false);
                manager.setUserId(userId);
                client.usersStorages.putDataStorage(userId, dataStorage);
                client.usersStorages.putMetricsStorage(userId, metricsStorage);
                client.usersStorages.putSessionManager(userId, manager);
                // Clears the legacy references once the per-user copies are stored.
                client.usersStorages.setLegacyDataStorage(null);
                client.usersStorages.setLegacyMetricsStorage(null);
                IOUtils.deleteStorage(client.context, DataStorage.TAG);
                IOUtils.deleteStorage(client.context, "MetricsStorage");
                IOUtils.deleteStorage(client.context, "com.eltenix.core.logic.session.b");
                client.usersStorages.sendFailedStorages();
            }
            client.storageLoaded = true;
        }

        if(DeviceUtils.CurrentAdId == null)
        {
            DeviceUtils.CurrentAdId = DeviceUtils.getSavedAdvertisingIds(client.usersStorages)[0];
        }
        
        if(client.userUdid == null) 
        {
            client.userUdid = client.usersStorages.getCurrentUserUdid();
            if(client.userUdid == null)
            {
                // An empty string, not null, marks that no udid is known, so this block is skipped
                // on a later run.
                client.userUdid = "";
            }
        }

        client.setUserUdid(client.userUdid);

        if(!client.isInitialized())
        {
            // Queues a ScheduleSendTask to run with the pending tasks below.
            client.pendingTasks.add(new ScheduleSendTask(client));
        }

        //schedule next send
        if(client.handler != null)
        {
            // Removing the earlier callback first leaves only one send of this task pending on the
            // handler.
            client.handler.removeCallbacks(client.sendMetricsTask);
            client.handler.postDelayed(client.sendMetricsTask, client.networkStorage.getSendInterval());
        }
        
        if(InstallUtils.isNewInstall(client.context))
        {
            DeviceUtils.getCurrentUnixTime();
            client.usersStorages.setFirstLaunch(true);
        }

        client.sendLatestEvents();
        
        // Each task is removed after it runs, so it is not run again on a later init.
        Iterator<Runnable> iterator = client.pendingTasks.iterator();
        while(iterator.hasNext())
        {
            iterator.next().run();
            iterator.remove();
        }

        client.sessionStarted = true;
        
        CoreLog.i("ElteNix", "Init sdk with key " + client.applicationKey + " and version " + ElteNix.getSdkVersion());
    }
}
