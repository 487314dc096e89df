/*
 * Robolectric tests for local notifications, push registration and push delivery, driven through
 * ExampleHost. Local notifications are checked against Robolectric's shadow AlarmManager and
 * NotificationManager, which are fetched after each start. Registration is checked through the
 * device token in ContextUtils, which the GCM and ADM stubs fill. Whether the activity is paused
 * decides the path: for a paused app a notification is posted and reaches onNotification with
 * openApp true only after @open, while for an active app it goes straight to onNotification. The
 * @After method puts the SKProvider and ManualNotifRegistration properties back to GOOGLE and
 * false.
 */
package com.lantatra.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.lantatra.pmonicon.R;
import com.mivofen.ane.Context;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final ExampleHost host = new ExampleHost();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The fire dates are one hour (3,600,000 ms) and two hours (7,200,000 ms) after the fields are
     * created, so later is the next alarm to go off.
     */
    private final Map<String, Object> later = Map.of("fireDate", new Date(System.currentTimeMillis() + 3600_000L), "alertBody", "Later");
    private final Map<String, Object> muchLater = Map.of("fireDate", new Date(System.currentTimeMillis() + 7200_000L), "alertBody", "Much later");
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void start() throws Exception {
        host.start(new Intent());
        alarms = shadowOf(application.getSystemService(AlarmManager.class));
        notifications = shadowOf(application.getSystemService(NotificationManager.class));
    }

    @After
    public void restoreSettings() {
        Context.getProperties().setProperty("SKProvider", "GOOGLE");
        Context.getProperties().setProperty("ManualNotifRegistration", "false");
    }

    private Object scheduled() throws Exception {
        return JSON.parse(host.call("scheduledLocalNotifications").getAsString());
    }

    private String token() {
        return ContextUtils.get(host.app.get()).getDeviceToken();
    }

    @Test
    public void scheduleFireListAndCancel() throws Exception {
        host.call("scheduleLocalNotification", later);
        host.call("scheduleLocalNotification", muchLater);
        host.call("presentLocalNotificationNow", Map.of("alertBody", "Now"));
        // @alarms fires the due notification, and the two future ones stay scheduled.
        host.act("@alarms");
        // With the app active, the immediate notification reaches onNotification without an
        // openApp key, and nothing is posted.
        assertNull(((Map<?, ?>) ((List<?>) JSON.parse(host.await("onNotification"))).get(2)).get("openApp"));
        assertEquals(0, notifications.size());
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The soonest alarm is expected at later's exact fireDate.
        assertEquals(((Date) later.get("fireDate")).getTime(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(2, ((List<?>) scheduled()).size());
        // Cancelling takes the same map that was scheduled and removes only its alarm and its list
        // entry.
        host.call("cancelLocalNotification", later);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(List.of(muchLater), scheduled());
        host.call("cancelAllLocalNotifications");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(List.of(), scheduled());
    }

    @Test
    public void localNotificationInBackgroundOpensTheApp() throws Exception {
        // Pausing puts the app in the background, so the notification is posted rather than
        // delivered.
        host.act("@pause");
        host.call("presentLocalNotificationNow", Map.of("alertBody", "Now", "id", 7));
        host.act("@alarms");
        android.app.Notification posted = notifications.getAllNotifications().get(0);
        assertEquals(R.drawable.ic_gcm_notification, posted.getSmallIcon().getResId());
        assertEquals("Now", shadowOf(posted).getContentText());
        host.act("@open");
        List<?> call = (List<?>) JSON.parse(host.await("onNotification"));
        assertEquals("LOCAL_NOTIFICATION", call.get(1));
        Map<?, ?> event = (Map<?, ?>) call.get(2);
        assertEquals(true, event.get("openApp"));
        // The event's data is a JSON string that carries the scheduled fields, here id 7.
        assertEquals(7, ((Map<?, ?>) JSON.parse((String) event.get("data"))).get("id"));
    }

    @Test
    public void startRegistersWithGcmOrAdm() throws Exception {
        // Start registers on its own with the default GOOGLE provider. The token equals the id
        // that the GCMRegistrar stub stored.
        assertEquals("[\"onRegisterNotifications\",\"ON_SUCCESS\"]", host.await("onRegisterNotifications"));
        assertEquals(GCMRegistrar.getRegistrationId(application), token());
        Context.getProperties().setProperty("SKProvider", "AMAZON");
        // With the GCMInfo preferences cleared, a restart under AMAZON is expected to give an ADM
        // id.
        application.getSharedPreferences("GCMInfo", 0).edit().clear().commit();
        host.start(new Intent());
        assertTrue(token().startsWith("adm-"));
    }

    @Test
    public void registerAndUnregister() throws Exception {
        // Consumes the callback from the automatic registration at start, so the next await
        // matches the one from registerForNotifications.
        host.await("onRegisterNotifications");
        host.call("registerForNotifications", List.of());
        assertEquals("[\"onRegisterNotifications\",\"ON_SUCCESS\"]", host.await("onRegisterNotifications"));
        host.call("unregisterRemoteNotifications");
        // After unregistering there is no token, a new registration throws, and a plain restart
        // does not register again.
        assertNull(token());
        assertThrows(IllegalStateException.class, () -> host.call("registerForNotifications", List.of()));
        host.start(new Intent());
        assertNull(token());
        // With manual registration on, a restart allows registerForNotifications again and yields
        // a fresh GCM id.
        Context.getProperties().setProperty("ManualNotifRegistration", "true");
        host.start(new Intent());
        host.call("registerForNotifications", List.of());
        assertTrue(token().startsWith("gcm-"));
    }

    @Test
    public void registrationErrorIsKeptUntilTheNextStart() throws Exception {
        // The registration error is sent while no instance is active. idle lets the service handle
        // it, and the next start must still report SERVICE_NOT_AVAILABLE.
        SGNMobile.activeInstance = null;
        application.startService(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .setPackage(application.getPackageName()).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        host.idle();
        host.start(new Intent());
        assertEquals("[\"onRegisterNotifications\",\"SERVICE_NOT_AVAILABLE\"]", host.await("onRegisterNotifications"));
    }

    @Test
    public void pushInBackgroundOpensTheAppAndIsTracked() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // A local HTTP server records incoming requests, so the OPEN_PUSH tracking call can be
        // checked.
        HttpServer server = ExampleHost.serve(requests);
        try {
            host.act("@pause");
            host.act("@push", new JSONObject(Map.of("pushId", "p9", "extraData", "{}", "message", "Hello")));
            assertEquals(1, notifications.size());
            host.act("@open");
            // Opening the posted push gives openApp true, with extraData passed on as data.
            assertEquals(List.of("onNotification", "REMOTE_NOTIFICATION", Map.of("data", "{}", "openApp", true)), JSON.parse(host.await("onNotification")));
            // Waits up to 5 seconds. The tracking request must carry push_id=p9 and
            // event=OPEN_PUSH.
            String request = requests.poll(5, TimeUnit.SECONDS);
            assertTrue(request, request.contains("push_id=p9") && request.contains("event=OPEN_PUSH"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pushInFrontGoesStraightIn() throws Exception {
        host.act("@push", new JSONObject(Map.of("pushId", "p1", "extraData", "x")));
        // In the foreground nothing is posted, and the callback carries only data, with no openApp
        // key.
        assertEquals(0, notifications.size());
        assertEquals("[\"onNotification\",\"REMOTE_NOTIFICATION\",{\"data\":\"x\"}]", host.await("onNotification"));
    }
}
