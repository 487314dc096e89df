package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Amazon Device Messaging, whose servers can't be reached here: startRegister makes the
 * registration id itself and hands it to the app's ADMMessageHandlerBase as ADM's reply would.
 */
public class ADM {
    static final String REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public String getRegistrationId() {
        return preferences().getString("registrationId", null);
    }

    public void startRegister() {
        String registrationId = "adm-" + UUID.randomUUID();
        preferences().edit().putString("registrationId", registrationId).commit();
        context.startService(new Intent(REGISTRATION).setPackage(context.getPackageName()).putExtra("registration_id", registrationId));
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("com.amazon.device.messaging", Context.MODE_PRIVATE);
    }
}
