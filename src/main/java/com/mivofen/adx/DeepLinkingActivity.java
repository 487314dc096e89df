/*
 * Forwards a launch to the app's main activity, found by reflection under the package name plus
 * ".AppEntry", passes along any intent extras, then closes itself.
 */
package com.mivofen.adx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.mivofen.ane.Extension;

public class DeepLinkingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> mainActivityClass = null;
        // For package com.example.game this gives com.example.game.AppEntry.
        String name = getPackageName() + ".AppEntry";
        try {
            mainActivityClass = Class.forName(name);
        } catch (ClassNotFoundException e) {
            Extension.fail("Unable to retrieve main activity class [%s]", name);
        }

        Intent mainActivity = new Intent(this, mainActivityClass);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // copy extras to forward them to the main activity
        if (getIntent().getExtras() != null) {
            mainActivity.putExtras(getIntent().getExtras());
        }
        startActivity(mainActivity);
        // Finishing removes this pass-through activity from the back stack once the main activity
        // has been started.
        finish();
    }
}
