/*
 * Persists SDK state on an uncaught exception, then passes the crash to the default handler that
 * was registered when this object was built.
 */
package com.eltenix.core.logic;

public class CrashSaveHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler defaultHandler;
    
    private static final String TAG = CrashSaveHandler.class.getSimpleName();
    
    public CrashSaveHandler()
    {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }
    
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // State is saved first, because the default handler may end the process.
        SDKClient.getInstance().saveState();
        defaultHandler.uncaughtException(thread, throwable);
    }
}
