package com.lantatra.pmonicon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.AndroidActivityWrapper.ActivityState;

/**
 * Stand-in for the main activity that AIR's packager generates for the app: it hosts the runtime
 * and tells the extension's listeners when it resumes, pauses or gets an activity result.
 */
public class AppEntry extends Activity {
    private AndroidActivityWrapper wrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wrapper = new AndroidActivityWrapper(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        wrapper.stateChanged(ActivityState.RESUMED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wrapper.stateChanged(ActivityState.PAUSED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        wrapper.activityResult(requestCode, resultCode, data);
    }
}
