/*
 * Exposes device, notification, sharing, clipboard, file and permission services to a host
 * runtime, which reaches them through the names the constructor passes to registerFunction.
 * initContext runs once the activity exists. It builds the connection, immersive-mode and audio
 * helpers, caches app and device identifiers, bumps a session counter, starts push registration
 * unless it is disabled, and replays any notification or URL carried by the launch intent.
 * onResume repeats those intent checks, so each handler strips the extras or data it consumed.
 * Local notifications are alarms whose JSON payload is also stored in a preferences file keyed by
 * the notification's hash. Results return to the host through asyncFlashCall,
 * dispatchStatusEventAsync and Closure callbacks.
 */
package com.lantatra.mobile;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.google.android.gcm.GCMRegistrar;
import com.mivofen.ane.Closure;
import com.mivofen.ane.Context;
import com.mivofen.ane.Extension;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lantatra.mobile.connection.ConnectionStatus;
import com.lantatra.mobile.permission.RuntimePermissions;
import com.lantatra.mobile.permission.RuntimePermissionsActivity;
import com.lantatra.mobile.share.ShareIntentListAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SGNMobile extends Context {
	
	/**
	 * Endpoint that verifyTransaction sends purchase details to, as query parameters of a GET
	 * request.
	 */
	private static final String MTX_URL = "http://mtx.example/invenio_tracking/record_transaction.php";
	/**
	 * One shared client for every verification request; each request runs asynchronously and
	 * reports to the handler passed to get.
	 */
	private final AsyncHttpClient client = new AsyncHttpClient();
	
	private long sessionStartTime;
	private long sessionEndTime;
	
	/**
	 * Set by the constructor to the latest instance; the static sendOpenURL goes through it and
	 * does nothing while it is null.
	 */
	public static SGNMobile activeInstance = null;
	
	private ConnectionStatus 	connectionStatus;
	private ImmersiveMode immersiveMode;
	private AudioManager 		audioManager;
	
	/**
	 * Stays false unless the ManualNotifRegistration property exists. When true, initContext skips
	 * automatic push registration and registerForNotifications is what starts it.
	 */
	private boolean manualNotifRegistration;
	
	/**
	 * Request code given to startActivityForResult in share; onActivityResult matches it to report
	 * the outcome.
	 */
	public static int REQUEST_CODE_SHARE = 10001;
	/**
	 * Outcome codes passed with onShareFinished: a cancelled chooser sends NOT_COMPLETED (0), and
	 * returning from the chosen app sends UNKNOWN (-1).
	 */
	public static int NATIVE_SHARE_RESULT_COMPLETED = 1;
	public static int NATIVE_SHARE_RESULT_NOT_COMPLETED = 0;
	public static int NATIVE_SHARE_RESULT_UNKNOWN = -1;
	
	private String appID;
	private String appVersion;
	private String deviceId;
	/**
	 * Label of the app picked in the share chooser. It is reset to empty at the start of each
	 * share, so cancelling before a pick reports an empty provider.
	 */
	private String lastShareProvider;
	/**
	 * Total RAM in bytes, read once by initContext through getTotalRAM and returned by
	 * getSystemInformation.
	 */
	private long deviceMemoryRam;

	/**
	 * Only one popup is tracked; showNativePopup dismisses the previous one before building
	 * another.
	 */
	private AlertDialog nativePopup;
	/**
	 * Pending permission callbacks keyed by the timestamp string from registerCallback;
	 * consumeCallback removes each one when it is used.
	 */
	private Map<String, Closure> callbacks = new HashMap<>();

	/**
	 * Stores itself in activeInstance so that static entry points such as sendOpenURL can reach
	 * it, then registers the callable methods.
	 */
	public SGNMobile() {
		activeInstance = this;
		
		registerFunction("getDeviceInfo");
		registerFunction("getSystemInformation");
		registerFunction("log");
		registerFunction("verifyTransaction");
		registerFunction("scheduleLocalNotification");
		registerFunction("presentLocalNotificationNow");
		registerFunction("cancelAllLocalNotifications");
		registerFunction("cancelLocalNotification");
		registerFunction("applicationIconBadgeNumber", "getApplicationIconBadgeNumber");
		registerFunction("setApplicationIconBadgeNumber");
		registerFunction("scheduledLocalNotifications", "getScheduledLocalNotifications");
		registerFunction("setScheduledLocalNotifications");
		registerFunction("screenSize", "getScreenSize");
		registerFunction("isTablet");
		registerFunction("showNativePopup");
		registerFunction("dismissNativePopup");
		registerFunction("registerForNotifications");
		registerFunction("unregisterRemoteNotifications");
		registerFunction("setPasteboardValue");
		registerFunction("getPasteboardValue");
		registerFunction("launchSettingsApp");
		registerFunction("setANEDebug");
		registerFunction("writeBytes");
		registerFunction("share");
		registerFunction("isPlayingExternalMusic");
		registerFunction("requestPlatformPermissions");
		registerFunction("hasPlatformPermission");
		registerFunction("vibrate");
		registerFunction("startImmersiveMode");
	}

	/**
	 * True from construction and after each onResume, false after onPause.
	 */
	private boolean _isActive = true;
	public boolean isActive(){
		return _isActive;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Extension.debug("onActivityResult %s, %s", requestCode, resultCode);
		if (requestCode == REQUEST_CODE_SHARE) {
			asyncFlashCall(null,null,"onShareFinished", lastShareProvider, NATIVE_SHARE_RESULT_UNKNOWN);
		}
	}
	
	@Override
	protected void initContext() {
		// These helpers and identifiers must be set before updateUsageStatistics, which stores
		// appVersion on the first session, and before any getDeviceInfo call reads
		// connectionStatus.
		connectionStatus = new ConnectionStatus(this);
		immersiveMode = new ImmersiveMode(getActivity());
		audioManager = (AudioManager)getActivity().getSystemService(android.content.Context.AUDIO_SERVICE);
		deviceMemoryRam = getTotalRAM();
		
		
		appID = getUtils().getAppID();
		appVersion = getUtils().getInstallVersion();
		deviceId = getUtils().getLegacyDeviceId();
		
		sessionEndTime = 1;
		sessionStartTime = 1;
		RegisterCallback.checkForFailedCalls();
		updateUsageStatistics();

		// unregisterRemoteNotifications sets the unregistered flag, and it persists across
		// launches, so an explicit unregister stops automatic re-registration on later starts.
		SharedPreferences prefs = getActivity().getSharedPreferences("GCMInfo", android.content.Context.MODE_PRIVATE);
		boolean unregistered = prefs.getBoolean("unregistered", false);

		// If the property is absent, manualNotifRegistration keeps its default of false and
		// registration starts automatically.
		if (getUtils().getProperties().containsKey("ManualNotifRegistration")) {
			manualNotifRegistration = getUtils().getBooleanProperty("ManualNotifRegistration");
		}

		if (!manualNotifRegistration && !unregistered) {
			registerForRemoteNotifications();
		}

		// Remote handling runs first and removes extraData from push intents, so the local handler
		// that follows doesn't also treat a push as a local notification.
		handleRemoteNotification();
		handleLocalNotification();
		raterHandleLaunch();
		// Sends a DEVICE_INFO_READY status event once preloadAdvertisingId reports that it has
		// finished.
		ContextUtils.AdvertisingIdListener listener = new ContextUtils.AdvertisingIdListener() {
			@Override
			public void onFinished() {
				dispatchStatusEventAsync("", "DEVICE_INFO_READY");
			}
		};
		getUtils().preloadAdvertisingId(listener);

		checkOpenUrl();

        // ComponentCallbacks2 registration is attempted only on API 16 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            addMemoryWarningCallback();
        }
    }

	/**
	 * Clears the intent data after reading it, so a later onResume with the same intent doesn't
	 * send the URL again.
	 */
	private void checkOpenUrl() {
		Intent intent = getActivity().getIntent();
		if (intent != null && intent.getData() != null) {
			String url = intent.getData().toString();
			intent.setData(null);
			Extension.debug("sending openURL url = " + url);
			sendOpenURL(url);
		}
	}

	@Override
	public void onResume() {
		Extension.debug("onResume");
		this._isActive = true;
		this.immersiveMode.onResume();
		raterHandleForeground();
		handleRemoteNotification();
		handleLocalNotification();
		checkOpenUrl();
	}
	
	@Override
	public void onPause() {
		Extension.debug("onPause");
		this._isActive = false;
	}
	
	public ContextUtils getUtils(){
		return ContextUtils.get(getActivity());
	}

	/**
	 * deviceToken is left out of the map, not set to null, when no token is stored. connectionType
	 * depends on connectionStatus, so initContext must have run first.
	 */
	public Map<String, Object> getDeviceInfo() {
		Map<String, Object> rv = new HashMap<String, Object>();
		rv.put("os", "android");
		// The release is prefixed with "android"; for example, release "9" gives "android9".
		rv.put("osVersion", "android" + Build.VERSION.RELEASE);
		rv.put("androidId", getUtils().getLegacyDeviceId());
		rv.put("deviceId", getUtils().getDeviceId());
		rv.put("deviceFamily", "android");
		rv.put("deviceModel", Build.MODEL);
		rv.put("macAddress", this.getMacAddress());
		rv.put("imei", getUtils().getIMEI());
		rv.put("idfa", getUtils().getAdvertisingId());
		rv.put("idfaIsEnabled", getUtils().isAdvertisingIdEnabled());
		rv.put("connectionType", this.connectionStatus.getType());
		String gcmId = getUtils().getDeviceToken();
		if (gcmId != null)
			rv.put("deviceToken", gcmId);

		rv.put("locale", Locale.getDefault().getLanguage());

		return rv;
	}

	/**
	 * Reports free and total bytes for the data partition and for external storage, plus cached
	 * RAM. API 18 and later use the byte getters directly; older versions multiply block size by
	 * block counts.
	 */
	public Map<String, Object> getSystemInformation() {
		Map<String, Object> rv = new HashMap<>();
		boolean API18orHigher = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

		//InternalStorage
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());

		long availableBytes = 0;
		long totalBytes = 0;

		if(API18orHigher){
			availableBytes = stat.getAvailableBytes();
			totalBytes = stat.getTotalBytes();
		}else{
			// The long cast comes before the multiplication to avoid int overflow: 4096-byte
			// blocks × 1,000,000 blocks = 4,096,000,000, which is past the int range.
			availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			totalBytes = (long) stat.getBlockSize() * stat.getBlockCount();
		}

		rv.put("availableBytes", availableBytes);
		rv.put("totalBytes", totalBytes);

		//ExternalStorage
		availableBytes = 0;
		totalBytes = 0;
		stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

		if(API18orHigher){
			availableBytes = stat.getAvailableBytes();
			totalBytes = stat.getTotalBytes();
		}else{
			availableBytes = (long) stat.getBlockSize() * stat.getAvailableBlocks();
			totalBytes = (long) stat.getBlockSize() * stat.getBlockCount();
		}

		rv.put("externalAvailableBytes", availableBytes);
		rv.put("externalTotalBytes", totalBytes);
		rv.put("deviceMemoryRam", deviceMemoryRam);

		return rv;
	}

	/**
	 * Reads the MAC from the current Wi-Fi connection info.
	 */
	private String getMacAddress(){
		WifiManager manager = (WifiManager)getActivity().getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress();
	}

	public void log(String message) {
		Log.i("ANE", message);
	}

	/**
	 * Invokes the callback with true at once, before any request is made, so the host's result
	 * never depends on the server reply. The method also always returns true.
	 */
	public boolean verifyTransaction(final Map<String, String> transaction, Map<String, Object> parameters, final Closure callback){
		callback.asyncInvoke(true);
		
		String vendor = transaction.get("vendor");
		String productId = transaction.get("productIdentifier");
		
		String transactionId = null;
		String responseCode = null;
		
		// Vendor mapping: GOOGLE sends the signed data as store_transaction_id and the signature
		// as response. AMAZON sends the purchase token, plus the purchase date when present and
		// the token again otherwise. Any other vendor leaves both values null.
		if ("GOOGLE".equalsIgnoreCase(vendor)) {
			transactionId = transaction.get("_signedData");
			responseCode= transaction.get("_signature");
		} else if ("AMAZON".equalsIgnoreCase(vendor)) {
			transactionId = transaction.get("_purchaseToken");
			if (transaction.containsKey("_purchaseDate"))
				responseCode= transaction.get("_purchaseDate");
			else 
				responseCode= transaction.get("_purchaseToken");
		}
		
		// All three values are required; otherwise only a warning is logged. A non-null
		// transactionId implies that a vendor branch matched, so vendor is non-null here.
		if (transactionId != null && responseCode != null && productId != null) {
			// market_id is the first two characters of the vendor, so "GOOGLE" gives "GO" and
			// "AMAZON" gives "AM". user_dttm is epoch seconds, for example 1,700,000,000,000 ms
			// becomes 1,700,000,000.
			RequestParams rp = new RequestParams("iphone_id", deviceId,
					 "app_id", appID,
					 "quantity", 1,
					 "app_store_id", productId,
					 "store_transaction_id", transactionId,
					 "response", responseCode,
					 "market_id", vendor.substring(0, 2),
					 "user_dttm", System.currentTimeMillis() / 1000);
			
			// Each extra parameter is sent as its toString value; a null value would fail at that
			// call.
			if (parameters != null) {
				for (Map.Entry<String, Object> entry : parameters.entrySet()) {
					rp.put(entry.getKey(), entry.getValue().toString());
				}
			}			
			
			Extension.debug("Verification URL: %s %s", MTX_URL, rp);
			client.get(MTX_URL, rp, new AsyncHttpResponseHandler() {
	
				@Override
				protected void handleSuccessMessage(int status, String responseBody) {
					// The reply body is only logged and parsed; nothing from it is passed back.
					Extension.debug("Verification: %s", responseBody);
					
					try {
						new JSONObject(responseBody);
					} catch (JSONException exception) {
					}
				}

				@Override
				protected void handleFailureMessage(Throwable error, String responseBody) {
				}
			});
		} else {
			Extension.warn("Malformed transaction %s", transaction);
		}
		
		return true;
	}

	/**
	 * The map must hold a Date under fireDate. The method first prunes past entries, then saves
	 * the payload, then sets an RTC_WAKEUP alarm at that time. The request code comes from the
	 * notification hash and FLAG_UPDATE_CURRENT is used, so scheduling the same hash again
	 * replaces the earlier alarm and its payload.
	 */
	public void scheduleLocalNotification(Map<String, Object> notification) {
		Notification notif = new Notification(notification);
		clearOldLocalNotifications();
		Calendar cal = Calendar.getInstance();
		Date fire = (Date)notification.get("fireDate");
		cal.setTime(fire);
		PendingIntent sender = getPendingIntent(notif);
		
		saveLocalNotification(notif);
		
		AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
	}
	
	public void presentLocalNotificationNow(Map<String, Object> notification) {
		// Modifies the caller's map in place by setting fireDate to now, so the alarm is due
		// immediately. The second prune then drops any stored entry whose key, read as
		// milliseconds, is not after now.
		notification.put("fireDate", new Date()); // now
		scheduleLocalNotification(notification);
		clearOldLocalNotifications();
	}
	
	/**
	 * Resets the receiver's count first. For each stored key it rebuilds a PendingIntent aimed at
	 * AlarmReceiver with the key's low 32 bits as request code; this is the same truncation
	 * getPendingIntent applies to the hash. It then cancels that alarm and deletes the entry.
	 * Every key must parse as a long.
	 */
	public void cancelAllLocalNotifications() {
		AlarmReceiver.resetNumberOfNotifications();
		SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
		Map<String, ?> keys = prefs.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			Long fireDate = Long.valueOf(entry.getKey());
			Intent intent = new Intent(getActivity(), AlarmReceiver.class);
			PendingIntent sender = PendingIntent.getBroadcast(getActivity(), fireDate.intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(sender);
			Extension.debug("Cancelling all local notifications, current with key %s", entry.getKey());
			editor.remove(entry.getKey());
		}
		editor.commit();
	}
	
	/**
	 * Rebuilds the same PendingIntent through getPendingIntent, so the alarm service matches it by
	 * receiver and request code and cancels the alarm. It then removes the stored entry keyed by
	 * the fire time in milliseconds.
	 */
	public void cancelLocalNotification(Map<String, Object> notification) {
		Notification notif = new Notification(notification);
		PendingIntent sender = getPendingIntent(notif);
		AlarmManager am = (AlarmManager)getActivity().getSystemService(android.content.Context.ALARM_SERVICE);
		am.cancel(sender);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
		String key = Long.valueOf(notif.getFireDate().getTime()).toString();
		if (prefs.contains(key)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.commit();
		}
	}
	
	public int getApplicationIconBadgeNumber() {
		return 0;
	}
	
	public void setApplicationIconBadgeNumber(int number) {
		
	}
	
	/**
	 * Rebuilds each stored JSON payload through Notification and returns its original map. Entries
	 * stay listed until a prune removes them.
	 */
	public List<?> getScheduledLocalNotifications() {
		List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>> ();
		
		SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
		Map<String, ?> keys = prefs.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			Notification notif = new Notification((String)entry.getValue());
			notifications.add(notif.getOriginalMap());
		}
		
		return notifications;
	}
	
	public void setScheduledLocalNotifications(Object[] notifications) {
		
	}
	
	// return the screen size in inches
	public float getScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        return (float)screenInches;
	}
	
	/**
	 * The cut-off is 6 inches, so the 5.25-inch example above is not a tablet.
	 */
	public boolean isTablet() {
		return getScreenSize() >= 6;
	}
	
	private void raterHandleForeground() {
	}
	
	private void raterHandleLaunch() {
	}
	
	/**
	 * Processes the activity's current intent, then prunes entries whose time has passed.
	 */
	private void handleLocalNotification() {
		Intent intent = getActivity().getIntent();
		processLocalNotification(intent);
		clearOldLocalNotifications();
	}
	
	private void handleRemoteNotification() {
		Intent intent = getActivity().getIntent();
		processRemoteNotification(intent);
	}	
	
	/**
	 * Acts only on intents carrying pushId. It sends OPEN_PUSH tracking, forwards the raw
	 * extraData string under data, and adds openApp only when that extra exists. pushId and
	 * extraData are then removed so a later resume won't repeat the event; openApp is left on the
	 * intent.
	 */
	public void processRemoteNotification(Intent intent) {
		String pushID = intent.getStringExtra("pushId");
		if (pushID != null) {
			ServerNotification.get().sendPushTracking(getActivity(), pushID, "OPEN_PUSH");
			
			String bundleData = intent.getStringExtra("extraData");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data", bundleData);
			if (intent.hasExtra("openApp")) {
				map.put("openApp", true);
			}
			asyncFlashCall(null, null,"onNotification", "REMOTE_NOTIFICATION", map);
			
			intent.removeExtra("pushId");
			intent.removeExtra("extraData");
		}
	}
	
	/**
	 * Any intent that still has extraData is treated as a local notification. The payload is
	 * parsed through Notification and sent back re-serialised with stringifyOriginal, then
	 * extraData is removed.
	 */
	public void processLocalNotification(Intent intent) {
		if (intent.hasExtra("extraData")) {
			String bundleData = intent.getStringExtra("extraData");
			
			Notification notif = new Notification(bundleData);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("data", notif.stringifyOriginal());
			if (intent.hasExtra("openApp")) {
				map.put("openApp", true);
			}
			asyncFlashCall(null, null, "onNotification", "LOCAL_NOTIFICATION", map);
			
			intent.removeExtra("extraData");
		}
	}
	
	/**
	 * For GOOGLE or SAMSUNG providers it unregisters with GCM, sets the persistent unregistered
	 * flag that initContext checks, and drops the stored id.
	 */
	public void unregisterRemoteNotifications() {
		String providerType = getRequiredProperty("SKProvider");
		if (useGCM(providerType)) {
			GCMRegistrar.unregister(getActivity());
			SharedPreferences pref = getActivity().getSharedPreferences("GCMInfo", android.content.Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("unregistered", true);
		    edit.remove("id");
		    edit.commit();
		} else if ("AMAZON".equalsIgnoreCase(providerType)) {
	    }
	}
	
	/**
	 * SKProvider selects the path. GCM checks the device and manifest, then registers only when
	 * the stored id is empty. ADM registers only when it has no registration id.
	 */
	private void registerForRemoteNotifications() {
		String providerType = getRequiredProperty("SKProvider");
		Extension.debug("Provider type %s", providerType);
		if (useGCM(providerType)) {
			GCMRegistrar.checkDevice(getActivity());
			GCMRegistrar.checkManifest(getActivity());
			String regId = GCMRegistrar.getRegistrationId(getActivity());
			if (regId.length() == 0) {
				GCMRegistrar.register(getActivity(), getProperty("GCMSenderID"));
			}
		} else if ("AMAZON".equalsIgnoreCase(providerType)) {
			 ADM adm = new ADM(getActivity());
			 if (adm.getRegistrationId() == null) {
				 adm.startRegister();
			 }
	    }
	}
	
	/**
	 * SAMSUNG is handled through GCM as well as GOOGLE; the comparison ignores case.
	 */
	private boolean useGCM(String providerType) {
		return "GOOGLE".equalsIgnoreCase(providerType) || "SAMSUNG".equalsIgnoreCase(providerType); 
	}
	
	/**
	 * Uses the activity's own private preferences. Each initContext adds one session, and only the
	 * first session (0 becomes 1) records the install time and appVersion.
	 */
	private void updateUsageStatistics() {
		SharedPreferences preferences = getActivity().getPreferences(android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		int sessionCount = preferences.getInt("SGNSessionCount", 0) + 1;
		if (sessionCount == 1) {
			long installDate = System.currentTimeMillis();
			editor.putLong("SGNInstallDate", installDate);
			editor.putString("SGNInstallVersion", appVersion);
		}
		
		editor.putInt("SGNSessionCount", sessionCount);
		editor.commit();
	}
	
	
	public static void sendOpenURL(String openURL) {
		if (activeInstance != null) {
			Extension.debug("sendOpenURL(" + openURL + ")");
			if (openURL.indexOf("sgn") == 0) {
				activeInstance.asyncFlashCall(null, null, "onOpenURL", openURL);
			}
		}
	}

	/**
	 * Button labels map in order to positive, negative and neutral, and any label after the third
	 * is ignored. The popup can't be cancelled, so it closes through a button or
	 * dismissNativePopup.
	 */
	public void showNativePopup(final String title, final String message, final String[] buttons, final Closure callback) {
		if (nativePopup != null) {
			dismissNativePopup();
		}
		
		nativePopup = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).create();
		final int[] buttonNumber = new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
    	for (int index = 0; index < buttons.length; index++) {
    		if (index < buttonNumber.length) {
    			String button = buttons[index];
    			nativePopup.setButton(buttonNumber[index], button, new DialogInterface.OnClickListener() {
		            @Override 
		            public void onClick(DialogInterface dialog, int which) {
		            	Extension.debug("which: %d", which);
		                if (callback != null) {
				            // Maps the pressed button constant back to its label index. For
				            // example, the second label is BUTTON_NEGATIVE and gives the callback
				            // 1.
				            for (int index = 0; index < buttonNumber.length; index++) {
				            	if (buttonNumber[index] == which) {
				            		callback.asyncInvoke(index);
				                }
				            }		            		
		            	} else {
		            		Extension.debug("Callback is null");
		            	}
		            }
    	        });
    		}
    	}
    	
    	nativePopup.setCancelable(false);
    	nativePopup.show();
	}
	
	public void dismissNativePopup() {
		if (nativePopup != null) {
			nativePopup.dismiss();
			nativePopup = null;
		}
	}

	/**
	 * With a stored token it reports ON_SUCCESS at once. Without one, registration starts only in
	 * manual mode, and otherwise the call fails.
	 */
	public void registerForNotifications(List<Map<String, Object>> providers) {
		String gcmId = getUtils().getDeviceToken();
		if (gcmId != null) {
			Extension.debug("Device already registered");
			asyncFlashCall(null, null, "onRegisterNotifications", "ON_SUCCESS");
		} else {
			if (manualNotifRegistration) {
				registerForRemoteNotifications();
			}  else {
				Extension.fail("Wrong configuration for manual notifications registration");
			}
		}
	}
	
	/**
	 * The receiver class depends on SKProvider and the JSON payload travels in extraData. The
	 * request code is the int value of the notification hash, so the hash decides which alarm a
	 * later cancel matches.
	 */
	private PendingIntent getPendingIntent(Notification notif) {
		String providerType = getRequiredProperty("SKProvider");
		Extension.debug("Provider type %s", providerType);
		Intent intent;
		if ("AMAZON".equalsIgnoreCase(providerType)) {
			intent = new Intent(getActivity(), AlarmReceiverAmazon.class);
		} else {
			intent = new Intent(getActivity(), AlarmReceiver.class);
		}
		intent.putExtra("extraData", notif.toJSONString());
		return PendingIntent.getBroadcast(getActivity(), notif.getHashCode().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Stores the JSON under the hash as text; that key is what the prune and cancel methods parse
	 * as a millisecond time.
	 */
	private void saveLocalNotification(Notification notif) {
		SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Extension.debug("Saving scheduled local notification with hasCode %s - for fire date %s", notif.getHashCode(), notif.getFireDate());
		editor.putString(notif.getHashCode().toString(), notif.toJSONString());
		editor.commit();
	}
	
	/**
	 * Removes every entry whose key, read as milliseconds, is at or before now; for example, key
	 * 1000 is removed when now is 2000. A key that isn't a number throws NumberFormatException.
	 */
	private void clearOldLocalNotifications() {
		SharedPreferences prefs = getActivity().getSharedPreferences("scheduledLocalNotifications", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Date currentDate = new Date();
		
		Map<String, ?> keys = prefs.getAll();
		for (Map.Entry<String, ?> entry : keys.entrySet()) {
			Long fireDate = Long.valueOf(entry.getKey());
			if (currentDate.getTime() >= fireDate) {
				Extension.debug("Removing old local notification with key %s", entry.getKey());
				editor.remove(entry.getKey());				
			}
		}		
		editor.commit();
	}
	
	/**
	 * The bundle is flattened by bundleToMap and stored as JSON text. Any error is only logged,
	 * and the clipboard is left unchanged.
	 */
	public void setPasteboardValue(String pasteboardName, Bundle value) {
		ClipboardManager cbm = (ClipboardManager)getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		if (cbm != null) {
			try {
				String json = JSON.stringify(bundleToMap(value));
				cbm.setText(json);
			} catch (Exception ex) {
				Extension.debug("error %s", ex.toString());
			}
		}
	}
	
	/**
	 * Returns null when there is no clipboard service or text, or when parsing fails. JSON that is
	 * not an object also gives null, because the failed Map cast is caught inside the try.
	 */
	public Map<String, Object> getPasteboardValue(String pasteboardName) {
		ClipboardManager cbm = (ClipboardManager)getActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		if (cbm != null) {
			try {
				CharSequence text = cbm.getText();
				if (text != null) {
					String data = text.toString();
					return (Map<String, Object>)JSON.parse(data);
				}
			} catch (Exception ex) {
				Extension.debug("error %s", ex.toString());
			}
		}
		return null;
	}
	
	public void launchSettingsApp() {
		getActivity().startActivity(new Intent(Settings.ACTION_SETTINGS));
	}
	
	/**
	 * Keys containing '[' are grouped into a list under the text before it; for example, "ids[0]"
	 * and "ids[1]" become "ids": [v0, v1], in keySet order. Other keys are copied as they are, and
	 * a null bundle gives an empty map.
	 */
	private Map<String, Object> bundleToMap(Bundle urlParams) {
        Map<String, Object> rv = new HashMap<String, Object>();
        if (urlParams != null) {
            for(String key : urlParams.keySet()) {
                int index = key.indexOf('[');
                if (index != -1) {
                    String ki = key.substring(0, index);
                    if (rv.get(ki) == null) {
                        rv.put(ki, new ArrayList<Object>());
                    }
                    ArrayList<Object> values = (ArrayList<Object>)rv.get(ki);
                    values.add(urlParams.get(key));
                } else {
                    rv.put(key, urlParams.get(key));
                }
            }
        }
        return rv;
    }
	
	public void setANEDebug(Boolean enabled) {
		Extension.setDebug(enabled);
	}	
	
	/**
	 * Returns null on success and the error text on failure. It reads capacity bytes from the
	 * buffer's current position, so the position must be 0 and the limit must equal the capacity;
	 * otherwise the BufferUnderflowException is caught and reported.
	 */
	public String writeBytes(ByteBuffer data, String filePath) {
		String errorMessage = null;
		
		try {
			File f = new File(filePath);
			f.getParentFile().mkdirs();
			try (FileOutputStream fos = new FileOutputStream(f)) {
				byte[] bytes = new byte[data.capacity()];
				data.get(bytes);
				fos.write(bytes, 0, bytes.length);
				fos.flush();
			}
		} catch (Exception e) {
			if (e.getMessage() != null) {
				errorMessage = e.getMessage();
			} else {
				// Fallback text for exceptions that carry no message.
				errorMessage = "Can't write file " + filePath;
			}
			Extension.warn(errorMessage);
		}
			
		return errorMessage;
	}
	
	private Intent getShareBaseIntent(int imagesQty) {
		String intentType = "image/*";
		String intentAction;
		
		if (imagesQty > 1) {
			intentAction = Intent.ACTION_SEND_MULTIPLE;
		} else {
			intentAction = Intent.ACTION_SEND;
			if (imagesQty == 0) {
				intentType = "text/plain";
			}
		}
		
	    Intent sendIntent = new Intent(intentAction);
	    sendIntent.setType(intentType);
	    return sendIntent;
	}
	
	/**
	 * Lists the apps that accept the base intent in its own chooser dialog. On a pick it builds a
	 * new explicit intent for that app, adds text, subject and any existing image files, and
	 * starts it for a result.
	 */
	public void share(final String title, final String text, final String url, final String[] images) {

	    lastShareProvider = "";
	    final Intent sendIntent = getShareBaseIntent(images != null ? images.length : 0);

	    final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Share with...");

        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(getActivity(), activities.toArray());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                lastShareProvider = info.activityInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
                Extension.debug("clicked on %s", lastShareProvider);


                Intent intent = getShareBaseIntent(images != null ? images.length : 0);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.putExtra(Intent.EXTRA_SUBJECT, title);

                ArrayList<Uri> files = new ArrayList<Uri>();
                if (images != null) {
                    for (String image : images) {
                        // The 5-character "app:/" prefix marks a bundled asset; "app:/img/a.png"
                        // is copied from the asset "img/a.png" first. A failed copy yields null,
                        // and that image is skipped.
                        if (image.indexOf("app:/") == 0) {
                            image = moveFileToExternalStorage(image.substring(5));
                        }
                        if (image != null) {
                            Extension.debug("looking for file at %s", image);
                            File file = new File(image);
                            if (file.exists()) {
                                files.add(Uri.fromFile(file));
                            }
                        }
                    }

                    // The intent type follows the number of images requested, not the number
                    // found, so one found file out of two still goes on an ACTION_SEND_MULTIPLE
                    // intent, but as a single stream.
                    if (files.size() > 1) {
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                    } else if(files.size() == 1) {
                        intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
                    }
                }

                getActivity().startActivityForResult(intent, REQUEST_CODE_SHARE);
            }
        });

        // Cancelling the chooser reports NOT_COMPLETED along with whatever provider was last set.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                asyncFlashCall(null,null,"onShareFinished", lastShareProvider, NATIVE_SHARE_RESULT_NOT_COMPLETED);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
	}

    /**
     * Copies an asset in 1 KB chunks to the same relative path under the external cache,
     * overwriting any existing file. It returns the absolute path, or null after logging a warning
     * on any failure.
     */
    private String moveFileToExternalStorage(String filename) {
        try (InputStream input = getActivity().getAssets().open(filename)) {
            File file = new File (getActivity().getExternalCacheDir(), filename);
            file.getParentFile().mkdirs();
            Extension.debug("moving %s to %s", filename, file.getAbsolutePath());
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = input.read(buffer)) != -1) {
                    output.write(buffer, 0, length);
                }
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Extension.warn(e.getMessage());
        }
        return null;
    }
	
	public boolean isPlayingExternalMusic() {
		// False when audioManager is not yet set, that is, before initContext.
		return (audioManager != null && audioManager.isMusicActive());
	}

	/**
	 * Below API 23 the callback runs at once without arguments. Otherwise
	 * RuntimePermissionsActivity receives the permissions and, when there is a callback, its key;
	 * onPermissionsResult with that key runs it.
	 */
	public void requestPlatformPermissions(final String[] permissions, final Closure callback) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Extension.debug("Android %d doesn't require to request permissions in runtime", Build.VERSION.SDK_INT);
			if (callback != null) callback.asyncInvoke();
		} else {
			Intent intent = new Intent(getActivity(), RuntimePermissionsActivity.class);
			intent.putExtra("permissions", permissions); //pass permissions to the activity for the permissions request to be made in android 6 and later.
			if (callback != null) intent.putExtra("callback_hash", registerCallback(callback));
			getActivity().startActivity(intent);
		}
	}

	public void onPermissionsResult(String callbackHash) {
		// A null key means no callback was registered.
		if (callbackHash!= null) consumeCallback(callbackHash);
	}

	public boolean hasPlatformPermission(String permission) {
        return RuntimePermissions.hasPlatformPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED;
    }

	/**
	 * Vibrates once for 400 ms.
	 */
	public void vibrate() {
		Vibrator v = (Vibrator) getActivity().getSystemService(android.content.Context.VIBRATOR_SERVICE);
		v.vibrate(400);
	}

	/**
	 * The key is the current time in milliseconds, so two registrations in the same millisecond
	 * share a key and the later one replaces the earlier.
	 */
	private String registerCallback(Closure callback) {
		String hash = Long.toString(System.currentTimeMillis());
		callbacks.put(hash, callback);
		return hash;
	}

	/**
	 * Removing the entry before invoking makes each callback one-shot; an unknown key is ignored.
	 */
	private void consumeCallback(String hash) {
		Closure callback = callbacks.remove(hash);
		if (callback != null)
			callback.asyncInvoke();
	}

    private void addMemoryWarningCallback() {
        getActivity().registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onLowMemory() {}
            @Override
            public void onConfigurationChanged(Configuration newConfig) {}
            @Override
            public void onTrimMemory(int level) {
                // Only TRIM_MEMORY_RUNNING_LOW produces LOW_MEMORY_WARNING; other levels and
                // onLowMemory do nothing.
                if (level == TRIM_MEMORY_RUNNING_LOW) {
                    dispatchStatusEventAsync("", "LOW_MEMORY_WARNING");
                }
            }
        });
    }

	/**
	 * On API 16 exactly, it uses MemoryInfo.totalMem. Otherwise it reads the first line of
	 * /proc/meminfo, keeps the last run of digits as kB and multiplies by 1024; "MemTotal: 3809760
	 * kB" gives 3,901,194,240 bytes. An IOException leaves -1, which returns -1024.
	 */
	private long getTotalRAM() {

		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN){
			ActivityManager actManager = (ActivityManager)getActivity().getSystemService(android.content.Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			actManager.getMemoryInfo(memInfo);
			return memInfo.totalMem; // value in bytes
		} else {
			RandomAccessFile reader;
			String load;
			long totRam = -1;
			try {
				reader = new RandomAccessFile("/proc/meminfo", "r");
				load = reader.readLine();
				Pattern p = Pattern.compile("(\\d+)");
				Matcher m = p.matcher(load);
				String value = "";
				while (m.find()) {
					value = m.group(1);
				}
				reader.close();
				totRam  = Long.parseLong(value);

			} catch (IOException ex) {
				ex.printStackTrace();
			}

			return totRam * 1024; // value in bytes
		}
	}
	
	/**
	 * Enters immersive mode through the helper created in initContext, so it must not run before
	 * initContext.
	 */
	public void startImmersiveMode() {
		this.immersiveMode.initImmersiveMode();
	}
}
