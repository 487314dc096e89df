package com.lantatra.mobile;

import java.util.Date;
import java.util.Map;

/** A local notification as ActionScript describes it: fireDate, alertBody and any other fields. */
public class Notification {
    private final Map<String, Object> original;

    public Notification(Map<String, Object> original) {
        this.original = original;
    }

    @SuppressWarnings("unchecked")
    public Notification(String json) {
        this((Map<String, Object>) JSON.parse(json));
    }

    public Date getFireDate() {
        return (Date) original.get("fireDate");
    }

    /** The fire date's time: the key the notification is saved under and its alarm's request code. */
    public Long getHashCode() {
        return getFireDate().getTime();
    }

    public String toJSONString() {
        return JSON.stringify(original);
    }

    public Map<String, Object> getOriginalMap() {
        return original;
    }

    public String stringifyOriginal() {
        return toJSONString();
    }
}
