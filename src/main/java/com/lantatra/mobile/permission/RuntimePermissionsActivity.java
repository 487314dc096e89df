/*
 * Requests runtime permissions on behalf of the extension and reports back when the user has
 * answered. It is started with an intent that carries a "permissions" array of keys and an
 * optional "callback_hash". onCreate translates the keys and asks the system for them. The result
 * callback forwards only the hash to SGNMobile.activeInstance, then finishes the activity.
 */
package com.lantatra.mobile.permission;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import com.lantatra.mobile.SGNMobile;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RuntimePermissionsActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Tags the request so that onRequestPermissionsResult can recognise its own answer.
     */
    public static final int REQUEST_CODE_PERMISSIONS = 10002;

    /**
     * Remains null when the intent has no "callback_hash" extra, and null is then forwarded.
     */
    private String callbackHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra("permissions");
        if (intent.hasExtra("callback_hash")) {
            callbackHash = intent.getStringExtra("callback_hash");
        }

        List<String> androidPermissions = new ArrayList<String>();
        // The "permissions" extra must be present. Unknown keys add null entries to the request.
        for (int i = 0; i < permissions.length; i++)  {
            androidPermissions.add(RuntimePermissions.getNativePermission(permissions[i]));
        }

        ActivityCompat.requestPermissions(this, androidPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch(requestCode){
            case REQUEST_CODE_PERMISSIONS:
                // The grant results are not passed on; the handler receives only the hash.
                SGNMobile.activeInstance.onPermissionsResult(callbackHash);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Close this activity once the result has been handled
        new Timer().schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        RuntimePermissionsActivity.this.finish();
                    }
                },0);
    }
}
