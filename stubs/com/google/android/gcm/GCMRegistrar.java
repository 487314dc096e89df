package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client library, whose GCM servers can't be reached here: register makes
 * the registration id itself and hands it to the app's GCMBaseIntentService as the server's reply would.
 */
public final class GCMRegistrar {
    static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private GCMRegistrar() {
    }

    /**
     * Only the API level is checked here. The GCM library also throws when Google Services
     * Framework is missing.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) throw new UnsupportedOperationException("Device must be at least API Level 8");
    }

    public static void checkManifest(Context context) {
        Intent intent = new Intent(REGISTRATION).setPackage(context.getPackageName());
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            throw new IllegalStateException("No service for " + REGISTRATION + " in the manifest");
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString("regId", "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = "gcm-" + UUID.randomUUID();
        preferences(context).edit().putString("regId", regId).commit();
        context.startService(new Intent(REGISTRATION).setPackage(context.getPackageName()).putExtra("registration_id", regId));
    }

    /**
     * Only drops the stored id, where the library sends an unregistration request instead.
     */
    public static void unregister(Context context) {
        preferences(context).edit().remove("regId").commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
    }
}
