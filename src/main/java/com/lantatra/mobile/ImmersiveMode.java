/*
 * Puts the activity's window into sticky immersive mode once initImmersiveMode is called; until
 * then onResume does nothing.
 */
package com.lantatra.mobile;

import android.app.Activity;
import android.view.View;

/** Hides the status and navigation bars once started, and again each time the app resumes. */
public class ImmersiveMode {
    private final Activity activity;
    private boolean enabled;

    public ImmersiveMode(Activity activity) {
        this.activity = activity;
    }

    public void initImmersiveMode() {
        enabled = true;
        hideSystemBars();
    }

    public void onResume() {
        // Android can drop these flags while the activity is away, so each resume sets them again.
        if (enabled) hideSystemBars();
    }

    private void hideSystemBars() {
        // The layout flags keep the content laid out at full size, so it does not move when a
        // swipe briefly shows the bars.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
