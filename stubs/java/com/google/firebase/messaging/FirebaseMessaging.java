// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push token of this device, the
// one FirebaseInstanceId makes on the device side.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * Complete at once here; Firebase's token task may still be pending.
     */
    public Task<String> getToken() {
        InstanceIdResult result = FirebaseInstanceId.getInstance().getInstanceId().getResult();
        return Tasks.forResult(result.getToken());
    }
}
