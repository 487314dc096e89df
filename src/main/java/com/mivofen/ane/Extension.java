/*
 * Builds a fresh SGNMobile for every context request, whatever its type, and subscribes it to the
 * activity's state changes and results before initContext runs. Also holds the logging helpers
 * used across the extension.
 */
package com.mivofen.ane;

import android.util.Log;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.lantatra.mobile.SGNMobile;

/** The class the AIR runtime loads: it creates and starts the extension's context. */
public class Extension implements FREExtension {
    private static final String TAG = "ANE";
    /**
     * Off by default, so debug messages are dropped until setDebug(true) is called.
     */
    private static boolean debug = false;

    @Override
    public FREContext createContext(String contextType) {
        Context context = new SGNMobile();
        AndroidActivityWrapper wrapper = AndroidActivityWrapper.GetAndroidActivityWrapper();
        wrapper.addActivityStateChangeListner(context);
        wrapper.addActivityResultListener(context);
        context.initContext();
        return context;
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String format, Object... args) {
        if (debug) Log.d(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    /**
     * Logs at error level and always throws IllegalStateException, so a caller never continues
     * past it.
     */
    public static void fail(String format, Object... args) {
        String message = format(format, args);
        Log.e(TAG, message);
        throw new IllegalStateException(message);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is used as is, so a '%' in a plain message cannot make
        // String.format throw.
        return args.length == 0 ? format : String.format(format, args);
    }
}
