package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the AIR runtime's FREContext. A status event, which the runtime would hand to
 * ActionScript as a StatusEvent, is queued in statusEvents as {code, level}.
 */
public abstract class FREContext {
    public final BlockingQueue<String[]> statusEvents = new LinkedBlockingQueue<>();

    public abstract Map<String, FREFunction> getFunctions();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void dispatchStatusEventAsync(String code, String level) {
        statusEvents.add(new String[] { code, level });
    }
}
