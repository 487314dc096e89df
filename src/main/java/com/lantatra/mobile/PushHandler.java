package com.lantatra.mobile;

import android.content.Context;
import android.content.Intent;

/** What the GCM and ADM push handlers share. */
final class PushHandler {

    private PushHandler() {
    }

    /** Keeps the id where ContextUtils.getDeviceToken reads it and reports the registration. */
    static void onRegistered(Context context, String registrationId) {
        context.getSharedPreferences("GCMInfo", Context.MODE_PRIVATE).edit().putString("id", registrationId).commit();
        RegisterCallback.report("ON_SUCCESS");
    }

    /** A push message: straight in while the app is in front, else a status-bar notification. */
    static void onMessage(Context context, Intent intent) {
        if (SGNMobile.activeInstance != null && SGNMobile.activeInstance.isActive()) {
            SGNMobile.activeInstance.processRemoteNotification(intent);
        } else {
            AlarmReceiver.postNotification(context, intent.getStringExtra("message"), intent);
        }
    }
}
