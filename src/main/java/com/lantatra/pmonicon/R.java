package com.lantatra.pmonicon;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        // aapt resource value: 0x7f020000
        public static int ic_gcm_notification = 0x7f020000;
    }
}
