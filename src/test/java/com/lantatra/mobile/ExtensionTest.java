/*
 * Robolectric tests that drive the extension through ExampleHost: call runs a named extension
 * function and returns its FREObject, act injects an '@'-named event, and await returns the JSON
 * text of a callback, which is checked with JSON.parse. The @Before method fakes storage figures
 * and starts the host with a VIEW intent, so each test begins after a launch that carries that
 * URL. Effects are read back from Robolectric shadows: the vibrator, started activities, dialogs,
 * the log and the decor view.
 */
package com.lantatra.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.View;

import com.adobe.fre.FREByteArray;
import com.mivofen.ane.Extension;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void start() throws Exception {
        // Registers 100 total, 20 free and 10 available blocks for the data directory. With
        // Robolectric's 4096-byte blocks, systemInformation expects 409600 total and 40960
        // available bytes, so the available count is the one reported, not the free count.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // The launch URL is later expected back in an onOpenURL callback.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("sgn://promo?id=1")));
    }

    /**
     * Matches only an exact message among lines logged under the ANE tag.
     */
    private boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANE")) if (item.msg.equals(message)) return true;
        return false;
    }

    @Test
    public void logAndDebugSwitch() throws Exception {
        // log is expected in the output even though debug logging is still off at this point.
        host.call("log", "hello");
        host.call("setANEDebug", true);
        // Formatted like String.format, so the expected line is "on 1".
        Extension.debug("on %d", 1);
        host.call("setANEDebug", false);
        Extension.debug("off");
        assertTrue(logged("hello"));
        assertTrue(logged("on 1"));
        assertFalse(logged("off"));
    }

    @Test
    public void systemInformation() throws Exception {
        Map<?, ?> info = (Map<?, ?>) JSON.parse(host.call("getSystemInformation").getAsString());
        assertEquals(100L * 4096, ((Number) info.get("totalBytes")).longValue());
        assertEquals(10L * 4096, ((Number) info.get("availableBytes")).longValue());
        assertTrue(((Number) info.get("deviceMemoryRam")).longValue() > 0);
    }

    @Test
    public void phoneIsNoTablet() throws Exception {
        // Robolectric's default screen is expected to measure about 3.55 inches, within 0.01, and
        // not to count as a tablet.
        assertEquals(3.55, Double.parseDouble(host.call("screenSize").toString()), 0.01);
        assertFalse(host.call("isTablet").getAsBool());
    }

    @Test
    @Config(qualifiers = "w600dp-h960dp-xhdpi")
    public void largeScreenIsTablet() throws Exception {
        // A screen of 600dp by 960dp is expected to count as a tablet.
        assertTrue(host.call("isTablet").getAsBool());
    }

    @Test
    public void vibrateSettingsAndMusic() throws Exception {
        Activity activity = host.app.get();
        host.call("vibrate");
        // vibrate is expected to run the vibrator for 400 ms.
        assertEquals(400, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
        host.call("launchSettingsApp");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(host.call("isPlayingExternalMusic").getAsBool());
        // isPlayingExternalMusic follows AudioManager.isMusicActive, which is false until the
        // shadow is set.
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertTrue(host.call("isPlayingExternalMusic").getAsBool());
    }

    @Test
    public void writeBytes() throws Exception {
        File file = new File(host.app.get().getCacheDir(), "dir/out.bin");
        // A null result means success, and the missing dir folder is expected to be created.
        assertEquals(null, host.call("writeBytes", new FREByteArray(new byte[] { 1, 2, 3 }), file.getPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(file.toPath()));
        // Writing below a path that is a file fails, and the returned error text must contain the
        // bad path.
        String error = host.call("writeBytes", new FREByteArray(new byte[] { 1 }), file.getPath() + "/x").getAsString();
        assertTrue(error, error.contains("out.bin/x"));
    }

    @Test
    public void nativePopup() throws Exception {
        host.call("showNativePopup", "Title", "Message", List.of("OK", "Later", "Never"), "cb");
        // Presses the third button, at index 2, so callback cb is expected with 2.
        host.act("@button", 2);
        assertEquals(List.of("cb", 2), JSON.parse(host.await("cb")));
        // With no callback name the popup is still shown, and dismissNativePopup must close it.
        host.call("showNativePopup", "Again", "Message", List.of("OK"), null);
        Dialog popup = ShadowDialog.getLatestDialog();
        host.call("dismissNativePopup");
        assertFalse(popup.isShowing());
    }

    @Test
    public void startSendsUrlNetworkAndMemoryEvents() throws Exception {
        // One start is expected to count one session in the activity's private preferences.
        assertEquals(1, host.app.get().getPreferences(Activity.MODE_PRIVATE).getInt("SGNSessionCount", 0));
        assertEquals(List.of("onOpenURL", "sgn://promo?id=1"), JSON.parse(host.await("onOpenURL")));
        host.act("@network");
        host.act("@network");
        assertNotNull(host.await("CONNECTIVITY_CHANGED"));
        host.act("@lowMemory");
        assertNotNull(host.await("LOW_MEMORY_WARNING"));
    }

    @Test
    public void activityStateAndResultsReachTheContext() throws Exception {
        host.act("@pause");
        assertFalse(SGNMobile.activeInstance.isActive());
        host.act("@resume");
        assertTrue(SGNMobile.activeInstance.isActive());
        host.app.get().startActivityForResult(new Intent(Intent.ACTION_SEND), SGNMobile.REQUEST_CODE_SHARE);
        host.act("@result");
        // A share that returns without a picked app reports null as the app and -1, which is
        // Activity.RESULT_OK.
        assertEquals(Arrays.asList("onShareFinished", null, -1), JSON.parse(host.await("onShareFinished")));
    }

    @Test
    public void deviceInfo() throws Exception {
        assertNotNull(host.await("DEVICE_INFO_READY"));
        Map<?, ?> info = (Map<?, ?>) JSON.parse(host.call("getDeviceInfo").getAsString());
        assertEquals("android", info.get("os"));
        assertEquals("en", info.get("locale"));
        // The device token is the one ContextUtils holds. With default settings it is a GCM id
        // from the GCMRegistrar stub.
        assertEquals(ContextUtils.get(host.app.get()).getDeviceToken(), info.get("deviceToken"));
        assertTrue(info.get("deviceToken").toString().startsWith("gcm-"));
        Map<?, ?> again = (Map<?, ?>) JSON.parse(host.call("getDeviceInfo").getAsString());
        assertEquals(info.get("deviceId"), again.get("deviceId"));
    }

    @Test
    public void pasteboardKeepsJsonObjects() throws Exception {
        // Mixed values must come back equal after a round trip through the clipboard. They include
        // an int, a nested list with a boolean, and a Date.
        Map<String, Object> value = Map.of("name", "x", "count", 2, "list", List.of(1, true), "when", new Date(0));
        host.call("setPasteboardValue", "general", value);
        assertEquals(value, JSON.parse(host.call("getPasteboardValue", "general").getAsString()));
        ((ClipboardManager) host.app.get().getSystemService(ClipboardManager.class)).setText("plain text");
        // Plain clipboard text that was not set through setPasteboardValue reads back as null.
        assertNull(host.call("getPasteboardValue", "general"));
    }

    @Test
    public void immersiveModeHidesBarsAgainAfterResume() throws Exception {
        View decor = host.app.get().getWindow().getDecorView();
        host.call("startImmersiveMode");
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // The flags are cleared by hand, so the check below shows that a pause and resume sets
        // them again.
        decor.setSystemUiVisibility(0);
        host.act("@pause");
        host.act("@resume");
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
