package com.lantatra.mobile;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a push registration's outcome to ActionScript as onRegisterNotifications. While no
 * SGNMobile exists, the call is kept and sent at the next start.
 */
public class RegisterCallback {
    private static final List<String> failedCalls = new ArrayList<>();

    public static synchronized void report(String result) {
        if (SGNMobile.activeInstance == null) {
            failedCalls.add(result);
        } else {
            SGNMobile.activeInstance.asyncFlashCall(null, null, "onRegisterNotifications", result);
        }
    }

    public static synchronized void checkForFailedCalls() {
        List<String> calls = new ArrayList<>(failedCalls);
        failedCalls.clear();
        for (String call : calls) report(call);
    }
}
