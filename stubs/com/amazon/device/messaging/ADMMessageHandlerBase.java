package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/** Stand-in for ADM's base service, through which registrations and messages reach the app. */
public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (ADM.REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            if (error != null) onRegistrationError(error);
            else onRegistered(intent.getStringExtra("registration_id"));
        } else if (ADM.RECEIVE.equals(intent.getAction())) {
            onMessage(intent);
        }
    }

    /**
     * Unlike ADM's base service, this stub declares no onUnregistered callback.
     */
    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String errorId);

    protected abstract void onRegistered(String registrationId);
}
