package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AIR runtime's AndroidActivityWrapper: the AIR activity and its listeners. */
public class AndroidActivityWrapper {
    /**
     * The AIR runtime's ActivityState also has STARTED, RESTARTED, STOPPED and DESTROYED, while
     * this stub has only these two.
     */
    public enum ActivityState { RESUMED, PAUSED }

    public interface StateChangeCallback {
        void onActivityStateChanged(ActivityState state);
    }

    public interface ActivityResultCallback {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private static AndroidActivityWrapper wrapper;
    private final Activity activity;
    private final List<StateChangeCallback> stateListeners = new ArrayList<>();
    private final List<ActivityResultCallback> resultListeners = new ArrayList<>();

    public AndroidActivityWrapper(Activity activity) {
        this.activity = activity;
        wrapper = this;
    }

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return wrapper;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.add(listener);
    }

    public void addActivityResultListener(ActivityResultCallback listener) {
        resultListeners.add(listener);
    }

    public void stateChanged(ActivityState state) {
        for (StateChangeCallback listener : new ArrayList<>(stateListeners)) listener.onActivityStateChanged(state);
    }

    public void activityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback listener : new ArrayList<>(resultListeners)) listener.onActivityResult(requestCode, resultCode, data);
    }
}
