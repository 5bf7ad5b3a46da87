/*
 * Reschedules the client's periodic metrics send, or re-queues itself on the pending list while
 * the client is not yet initialized.
 */
package com.eltenix.core.logic;

final class ScheduleSendTask implements Runnable
{
    private SDKClient client;

    ScheduleSendTask(SDKClient client)
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        if(!client.isInitialized())
        {
            client.pendingTasks.add(new ScheduleSendTask(client));
            return;
        }
        
        //schedule next send
        if(client.handler != null)
        {
            client.handler.removeCallbacks(client.sendMetricsTask);
            // networkStorage must already be set, because its send interval is the delay.
            client.handler.postDelayed(client.sendMetricsTask, client.networkStorage.getSendInterval());
        }
    }
}
