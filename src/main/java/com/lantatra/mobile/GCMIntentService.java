/*
 * Receives GCM callbacks and forwards them: registrations and messages go to PushHandler, which
 * ADMMessageHandler also uses, and errors go to RegisterCallback, which reports the error id as
 * the registration's result.
 */
package com.lantatra.mobile;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/** The push handler for GCM (SKProvider GOOGLE or SAMSUNG). */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        PushHandler.onRegistered(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        PushHandler.onMessage(context, intent);
    }

    @Override
    protected void onError(Context context, String errorId) {
        RegisterCallback.report(errorId);
    }
}
