package com.lantatra.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.lantatra.mobile.permission.RuntimePermissionsActivity;
import com.lantatra.pmonicon.AppEntry;
import com.mivofen.adx.DeepLinkingActivity;
import com.mivofen.ane.Extension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example host. Under Robolectric it does the AIR runtime's part and Android's: it starts
 * AppEntry (its launching URL from -Durl), creates the extension's context as ActionScript's
 * ExtensionContext.createExtensionContext does, then makes each call of -Dcalls, a JSON array of
 * [name, args...], and prints each result and status event. A JSON object or array goes as its
 * text, {"ByteArray": text} as a ByteArray, a callback as its id. A name starting with "@" is
 * something the user or Android does: @pause, @resume, @result (of the last activity started), @network, @lowMemory,
 * @push {extras}, @alarms (fires the alarms that are due), @open (the newest notification),
 * @button index (of the popup), @pick index (in the share dialog), @cancel (the dialog), @grant.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    ActivityController<AppEntry> app;
    FREContext context;
    private final List<String[]> seen = new ArrayList<>();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String url = System.getProperty("url");
        start(url == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        print();
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            Object[] args = new Object[call.length() - 1];
            for (int a = 0; a < args.length; a++) {
                Object arg = call.get(a + 1);
                if (arg instanceof JSONObject && ((JSONObject) arg).has("ByteArray")) {
                    arg = new FREByteArray(((JSONObject) arg).getString("ByteArray").getBytes(StandardCharsets.UTF_8));
                }
                args[a] = arg == JSONObject.NULL ? null : arg;
            }
            String name = call.getString(0);
            System.out.println("call " + name + " " + (name.startsWith("@") ? "" : "-> " + call(name, args)));
            if (name.startsWith("@")) act(name, args);
            print();
        }
    }

    /** Starts the app and, as the AIR runtime does for createExtensionContext, the extension's context. */
    void start(Intent launch) throws Exception {
        app = Robolectric.buildActivity(AppEntry.class, launch).setup();
        context = new Extension().createContext("");
        runServices();
    }

    /** Calls a function as ActionScript does: a Map or List goes as JSON text, a FREObject as it is. */
    FREObject call(String name, Object... args) throws Exception {
        FREObject[] objects = new FREObject[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof FREObject || arg == null) objects[i] = (FREObject) arg;
            else if (arg instanceof String) objects[i] = FREObject.newObject((String) arg);
            else if (arg instanceof Integer) objects[i] = FREObject.newObject((Integer) arg);
            else if (arg instanceof Boolean) objects[i] = FREObject.newObject((Boolean) arg);
            else objects[i] = FREObject.newObject(arg instanceof Map || arg instanceof List ? JSON.stringify(arg) : arg.toString());
        }
        FREObject result = context.getFunctions().get(name).call(context, objects);
        idle();
        return result;
    }

    void act(String action, Object... args) throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        switch (action) {
            case "@pause": app.pause(); break;
            case "@resume": app.resume(); break;
            case "@result": shadowOf(app.get()).receiveResult(shadowOf(app.get()).getNextStartedActivity(), 0, null); break;
            case "@network": application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); break;
            case "@lowMemory": app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW); break;
            case "@push":
                Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(application.getPackageName());
                JSONObject extras = (JSONObject) args[0];
                for (String key : (Iterable<String>) extras::keys) push.putExtra(key, extras.getString(key));
                application.startService(push);
                break;
            case "@alarms":
                ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    if (alarm.getTriggerAtMs() > System.currentTimeMillis()) continue;
                    application.getSystemService(AlarmManager.class).cancel(alarm.operation);
                    alarm.operation.send();
                }
                break;
            case "@open":
                NotificationManager manager = application.getSystemService(NotificationManager.class);
                StatusBarNotification newest = null;
                for (StatusBarNotification posted : manager.getActiveNotifications()) {
                    if (newest == null || posted.getNotification().when >= newest.getNotification().when) newest = posted;
                }
                manager.cancel(newest.getId());
                newest.getNotification().contentIntent.send();
                idle();
                Robolectric.buildActivity(DeepLinkingActivity.class, shadowOf(application).getNextStartedActivity()).setup();
                app.newIntent(shadowOf(application).getNextStartedActivity()).resume();
                break;
            case "@button": ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }[(Integer) args[0]]).performClick(); break;
            case "@pick": shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem((Integer) args[0]); break;
            case "@cancel": ShadowDialog.getLatestDialog().cancel(); break;
            case "@grant":
                Intent request = shadowOf(app.get()).getNextStartedActivity();
                RuntimePermissionsActivity activity = Robolectric.buildActivity(RuntimePermissionsActivity.class, request).setup().get();
                String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                shadowOf(application).grantPermissions(permissions);
                activity.onRequestPermissionsResult(RuntimePermissionsActivity.REQUEST_CODE_PERMISSIONS, permissions, new int[permissions.length]);
                break;
            default: throw new IllegalArgumentException(action);
        }
        idle();
    }

    /** Android's part: runs the main thread's work and the services that were started. */
    void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            String name = application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<Service> service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().startCommand(0, 1);
            for (int i = 0; i < 500 && shadowOf(service.get()).getStopSelfId() != 1; i++) Thread.sleep(10);
            service.destroy();
        }
    }

    /** The code of the next status event whose level or call name is name, waiting up to 5 s; null if none comes. */
    String await(String name) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (String[] event : seen) {
                if (event[1].equals(name) || event[0].startsWith("[\"" + name + "\"")) {
                    seen.remove(event);
                    return event[0];
                }
            }
            String[] event = context.statusEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (event == null) return null;
            seen.add(event);
        }
    }

    /** Stands in for the mtx.example server on this machine: each request's URI goes to requests. */
    static HttpServer serve(BlockingQueue<String> requests) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, 0);
            exchange.close();
        });
        server.start();
        return server;
    }

    private void print() throws InterruptedException {
        for (String[] event; (event = context.statusEvents.poll(500, TimeUnit.MILLISECONDS)) != null; ) {
            System.out.println("status event " + event[1] + " " + event[0]);
        }
    }
}
