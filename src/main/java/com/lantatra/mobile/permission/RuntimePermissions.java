/*
 * Translates the short lowercase permission keys that callers use into Android manifest permission
 * strings, and checks whether the app holds a permission given by its key. The key-to-permission
 * map is built lazily on the first lookup and reused afterwards. hasPlatformPermission resolves
 * the key through getNativePermission, then returns the int that ContextCompat.checkSelfPermission
 * gives for the resolved permission. A key with no entry resolves to null.
 */
package com.lantatra.mobile.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class RuntimePermissions {

    /**
     * The public keys accepted by getNativePermission; init gives each of these constants exactly
     * one entry.
     */
    public static final String READ_CALENDAR = "read_calendar";
    public static final String WRITE_CALENDAR = "write_calendar";
    public static final String CAMERA = "camera";
    public static final String READ_CONTACTS = "read_contacts";
    public static final String WRITE_CONTACTS = "write_contacts";
    public static final String GET_ACCOUNTS = "get_accounts";
    public static final String ACCESS_FINE_LOCATION = "access_fine_location";
    public static final String ACCESS_COARSE_LOCATION = "access_coarse_location";
    public static final String RECORD_AUDIO = "record_audio";
    public static final String READ_PHONE_STATE = "read_phone_state";
    public static final String CALL_PHONE = "call_phone";
    public static final String READ_CALL_LOG = "read_call_log";
    public static final String WRITE_CALL_LOG = "write_call_log";
    public static final String ADD_VOICEMAIL = "add_voicemail";
    public static final String USE_SIP = "use_sip";
    public static final String PROCESS_OUTGOING_CALLS = "process_outgoing_calls";
    public static final String BODY_SENSORS = "body_sensors";
    public static final String SEND_SMS = "send_sms";
    public static final String RECEIVE_SMS = "receive_sms";
    public static final String READ_SMS = "read_sms";
    public static final String RECEIVE_WAP_PUSH = "receive_wap_push";
    public static final String RECEIVE_MMS = "receive_mms";
    public static final String READ_EXTERNAL_STORAGE = "read_external_storage";
    public static final String WRITE_EXTERNAL_STORAGE = "write_external_storage";

    /**
     * Maps each key to its manifest permission string; it is null until the first call to
     * getNativePermission.
     */
    private static Map<String, String> nativeMap;

    /**
     * Manifest.permission values are compile-time string constants copied into this class, so
     * lint's warning about inlined newer-API constants is suppressed here.
     */
    @SuppressLint("InlinedApi")
    private static void init() {

        nativeMap = new HashMap<String, String>();
        nativeMap.put(READ_CALENDAR, Manifest.permission.READ_CALENDAR);
        nativeMap.put(WRITE_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        nativeMap.put(CAMERA, Manifest.permission.CAMERA);
        nativeMap.put(READ_CONTACTS, Manifest.permission.READ_CONTACTS);
        nativeMap.put(WRITE_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        nativeMap.put(GET_ACCOUNTS, Manifest.permission.GET_ACCOUNTS);
        nativeMap.put(ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        nativeMap.put(ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        nativeMap.put(RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        nativeMap.put(READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
        nativeMap.put(CALL_PHONE, Manifest.permission.CALL_PHONE);
        nativeMap.put(READ_CALL_LOG, Manifest.permission.READ_CALL_LOG);
        nativeMap.put(WRITE_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
        // Written as a literal string rather than a Manifest constant; it is looked up by key like
        // the other entries.
        nativeMap.put(ADD_VOICEMAIL, "com.android.voicemail.permission.ADD_VOICEMAIL");
        nativeMap.put(USE_SIP, Manifest.permission.USE_SIP);
        nativeMap.put(PROCESS_OUTGOING_CALLS, Manifest.permission.PROCESS_OUTGOING_CALLS);
        nativeMap.put(BODY_SENSORS, Manifest.permission.BODY_SENSORS);
        nativeMap.put(SEND_SMS, Manifest.permission.SEND_SMS);
        nativeMap.put(RECEIVE_SMS, Manifest.permission.RECEIVE_SMS);
        nativeMap.put(READ_SMS, Manifest.permission.READ_SMS);
        nativeMap.put(RECEIVE_WAP_PUSH, Manifest.permission.RECEIVE_WAP_PUSH);
        nativeMap.put(RECEIVE_MMS, Manifest.permission.RECEIVE_MMS);
        nativeMap.put(READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        nativeMap.put(WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static String getNativePermission(String permission) {
        // The first lookup fills the map, and later calls reuse the same instance.
        if (nativeMap == null) {
            init();
        }
        // Returns null for null or unrecognised keys, for example "camera_roll".
        return nativeMap.get(permission);
    }

    /**
     * The result is compared against PackageManager.PERMISSION_GRANTED by the caller. The key is
     * translated first, so callers pass keys such as "camera", not manifest names.
     */
    public static int hasPlatformPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, getNativePermission(permission));
    }
}
