/*
 * Receives Amazon Device Messaging callbacks and hands them to the same code the GCM service uses:
 * registrations and messages go to PushHandler, and registration errors go to RegisterCallback as
 * their error id.
 */
package com.lantatra.mobile;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;

/** The push handler for Amazon Device Messaging (SKProvider AMAZON). */
public class ADMMessageHandler extends ADMMessageHandlerBase {

    /**
     * The base class takes a name for its service, and the class name is used.
     */
    public ADMMessageHandler() {
        super(ADMMessageHandler.class.getName());
    }

    @Override
    protected void onRegistered(String registrationId) {
        PushHandler.onRegistered(this, registrationId);
    }

    @Override
    protected void onRegistrationError(String errorId) {
        RegisterCallback.report(errorId);
    }

    @Override
    protected void onMessage(Intent intent) {
        PushHandler.onMessage(this, intent);
    }
}
