/*
 * Sends one fire-and-forget GET per push event through a single AsyncHttpClient held by a lazily
 * made singleton.
 */
package com.lantatra.mobile;

import android.app.Activity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mivofen.ane.Extension;

/** Tells the push-tracking server what became of a push. */
public class ServerNotification {
    private static final String PUSH_TRACKING_URL = "http://mtx.example/invenio_tracking/record_push.php";
    private static ServerNotification instance;
    private final AsyncHttpClient client = new AsyncHttpClient();

    public static synchronized ServerNotification get() {
        if (instance == null) instance = new ServerNotification();
        return instance;
    }

    public void sendPushTracking(Activity activity, String pushId, String event) {
        ContextUtils utils = ContextUtils.get(activity);
        // The query carries the push id, the event name, the package name and the ANDROID_ID, the
        // last of these under the iphone_id key.
        RequestParams params = new RequestParams("push_id", pushId, "event", event,
                "app_id", utils.getAppID(), "iphone_id", utils.getLegacyDeviceId());
        Extension.debug("Push tracking: %s %s", PUSH_TRACKING_URL, params);
        // The plain handler ignores the response, so failures never reach the caller.
        client.get(PUSH_TRACKING_URL, params, new AsyncHttpResponseHandler());
    }
}
