/*
 * Answers identity and settings questions for the app: its package name and version, several
 * device ids, the push token PushHandler saves, the advertising id and the extension's properties.
 * One instance is cached per application context and is replaced when a different context is seen.
 * The advertising id fields start as null and false and are filled only after
 * preloadAdvertisingId's background look-up succeeds, so reads made before the listener's
 * onFinished see those defaults.
 */
package com.lantatra.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mivofen.ane.Extension;

import java.util.Properties;
import java.util.UUID;

/** The app's and the device's identities, and the extension's settings. */
public class ContextUtils {

    public interface AdvertisingIdListener {
        void onFinished();
    }

    private static ContextUtils instance;
    private final Context context;
    /**
     * The look-up thread writes these and other threads read them; volatile makes the written
     * values visible to those readers.
     */
    private volatile String advertisingId;
    private volatile boolean advertisingIdEnabled;

    private ContextUtils(Context context) {
        this.context = context;
    }

    public static synchronized ContextUtils get(Activity activity) {
        // Compares by reference, so a different application context replaces the cached instance.
        if (instance == null || instance.context != activity.getApplicationContext()) {
            instance = new ContextUtils(activity.getApplicationContext());
        }
        return instance;
    }

    public String getAppID() {
        return context.getPackageName();
    }

    public String getInstallVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null only if the package manager cannot find the app's own package.
            return null;
        }
    }

    public String getLegacyDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A random id made at the first call and kept with the app's data. */
    public String getDeviceId() {
        // The id lives in the DeviceInfo preferences, so it lasts until the app's data is cleared;
        // commit writes before returning, so the next call reads the same id.
        SharedPreferences preferences = context.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        String deviceId = preferences.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("deviceId", deviceId).commit();
        }
        return deviceId;
    }

    @SuppressWarnings("deprecation")
    public String getIMEI() {
        try {
            // Without the phone-state permission this throws a SecurityException, which is a
            // RuntimeException, so the caller gets null.
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isAdvertisingIdEnabled() {
        return advertisingIdEnabled;
    }

    /** Looks the advertising id up off the main thread; the listener hears when the look-up ends. */
    public void preloadAdvertisingId(final AdvertisingIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = info.getId();
                    // Enabled means the user has not limited ad tracking.
                    advertisingIdEnabled = !info.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    // On any failure both fields keep their previous values, and the failure is
                    // logged only in debug mode.
                    Extension.debug("No advertising id: %s", e);
                } finally {
                    // The finally block makes the listener hear exactly once, whether or not the
                    // look-up worked, and the call runs on this background thread, not the main
                    // thread.
                    listener.onFinished();
                }
            }
        }).start();
    }

    public String getDeviceToken() {
        // Reads the id that PushHandler.onRegistered stores, which is null until a registration
        // has succeeded.
        return context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE).getString("id", null);
    }

    public Properties getProperties() {
        return com.mivofen.ane.Context.getProperties();
    }

    public boolean getBooleanProperty(String key) {
        // A missing key parses as false, as does any value other than "true" in any letter case.
        return Boolean.parseBoolean(getProperties().getProperty(key));
    }
}
