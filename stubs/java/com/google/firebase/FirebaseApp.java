// Stand-in for Firebase's FirebaseApp (Google's Firebase services can't be reached here): the
// default app of the process, made once; making it again with options fails as Firebase does.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    /**
     * Always makes the app here; Firebase returns null when the app's resources hold no options.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null)
            defaultApp = new FirebaseApp();
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null)
            throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        defaultApp = new FirebaseApp();
        return defaultApp;
    }
}
