/*
 * Robolectric tests for the share chooser, runtime permission requests and purchase verification,
 * driven through ExampleHost. Setup makes one fake Mail activity resolve both text and multi-image
 * share intents, so the chooser's first row is that app. A share picked with @pick starts that app
 * for result. Feeding the result back under REQUEST_CODE_SHARE with @result yields
 * onShareFinished.
 */
package com.lantatra.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.lantatra.mobile.permission.RuntimePermissionsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShareAndPermissionsTest {
    private final ExampleHost host = new ExampleHost();

    @Before
    public void start() throws Exception {
        host.start(new Intent());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.applicationInfo.nonLocalizedLabel = "Mail";
        for (Intent intent : List.of(new Intent(Intent.ACTION_SEND).setType("text/plain"), new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*"))) {
            shadowOf(host.app.get().getPackageManager()).addResolveInfoForIntent(intent, mail);
        }
    }

    @Test
    public void shareTextWithThePickedApp() throws Exception {
        host.call("share", "Title", "Text", null, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Builds the first list row to check that the label shown is the app's nonLocalizedLabel.
        TextView item = (TextView) dialog.getListView().getAdapter().getView(0, null, dialog.getListView());
        assertEquals("Mail", item.getText().toString());
        host.act("@pick", 0);
        Intent sent = shadowOf(host.app.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        assertEquals("Text", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // Restarted under REQUEST_CODE_SHARE so that @result reaches the share handling. The
        // callback then names Mail with -1, which is RESULT_OK.
        host.app.get().startActivityForResult(sent, SGNMobile.REQUEST_CODE_SHARE);
        host.act("@result");
        assertEquals("[\"onShareFinished\",\"Mail\",-1]", host.await("onShareFinished"));
    }

    @Test
    public void shareImagesCopiesAppOnesOutOfTheAssets() throws Exception {
        File other = new File(host.app.get().getCacheDir(), "other.png");
        Files.write(other.toPath(), new byte[] { 1 });
        // app:/ paths are read from the app's assets and copied to a file, while other paths are
        // shared as file Uris. Order is kept, so index 0 is the asset copy holding "image".
        host.call("share", "Title", "Look", null, List.of("app:/picture.png", other.getPath()));
        host.act("@pick", 0);
        Intent sent = shadowOf(host.app.get()).getNextStartedActivityForResult().intent;
        List<Uri> images = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.fromFile(other), images.get(1));
        assertEquals("image", new String(Files.readAllBytes(new File(images.get(0).getPath()).toPath())));
    }

    @Test
    public void cancelledShare() throws Exception {
        host.call("share", "Title", "Text", null, null);
        host.act("@cancel");
        // A cancelled chooser reports an empty app name and 0, which is RESULT_CANCELED.
        assertEquals("[\"onShareFinished\",\"\",0]", host.await("onShareFinished"));
    }

    @Test
    public void requestPermissions() throws Exception {
        assertFalse(host.call("hasPlatformPermission", "camera").getAsBool());
        host.call("requestPlatformPermissions", List.of("camera"), "cb");
        // The request goes through RuntimePermissionsActivity. After @grant, the callback carries
        // only its own name.
        Intent request = shadowOf(host.app.get()).peekNextStartedActivity();
        assertEquals(RuntimePermissionsActivity.class.getName(), request.getComponent().getClassName());
        host.act("@grant");
        assertEquals("[\"cb\"]", host.await("cb"));
        assertTrue(host.call("hasPlatformPermission", "camera").getAsBool());
    }

    @Test
    public void verifyTransaction() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = ExampleHost.serve(requests);
        try {
            // Field mapping checked below: productIdentifier to app_store_id, _signedData to
            // store_transaction_id, _signature to response, vendor GOOGLE to market_id=GO, and the
            // extra map's level to level=4.
            Map<String, String> transaction = Map.of("vendor", "GOOGLE", "productIdentifier", "gems", "_signedData", "data", "_signature", "sig");
            assertTrue(host.call("verifyTransaction", transaction, Map.of("level", 4), "cb").getAsBool());
            assertEquals("[\"cb\",true]", host.await("cb"));
            String request = requests.poll(5, TimeUnit.SECONDS);
            assertTrue(request, request.startsWith("/invenio_tracking/record_transaction.php?"));
            for (String field : List.of("app_store_id=gems", "store_transaction_id=data", "response=sig", "market_id=GO", "level=4")) {
                assertTrue(request, request.contains(field));
            }
            // A transaction with only a vendor and no extra data still calls back true, but no
            // tracking request arrives within one second.
            host.call("verifyTransaction", Map.of("vendor", "GOOGLE"), null, "cb");
            assertEquals("[\"cb\",true]", host.await("cb"));
            assertNull(requests.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
