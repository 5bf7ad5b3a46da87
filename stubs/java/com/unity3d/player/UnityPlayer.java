// Stand-in for the Unity host's UnityPlayer: a message for a Unity object is written to the log
// under the tag "Unity" as "<object>.<method>: <message>".
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
