/*
 * Converts recursively in both directions through org.json: toJson walks maps, collections, arrays
 * and dates down to org.json values, and fromJson walks parsed values back to HashMap, ArrayList
 * and plain values. Any JSON string shaped exactly like the date pattern comes back as a Date, so
 * such text cannot survive a round trip as a string. Errors from org.json or from date parsing
 * surface as IllegalArgumentException.
 */
package com.lantatra.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Converts between JSON text and Map, List, String, Number, Boolean, null and Date. A Date travels
 * as an ISO 8601 string in UTC, such as "2026-01-31T12:00:00.000Z".
 */
public class JSON {
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z");

    public static String stringify(Object value) {
        try {
            Object json = toJson(value);
            // A bare String result must be quoted here because String.valueOf would give its raw
            // text, while nested strings are quoted by JSONObject and JSONArray. A top-level Date
            // is a String by this point, so stringify(new Date(0)) gives the quoted text
            // "1970-01-01T00:00:00.000Z".
            return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object parse(String text) {
        try {
            return fromJson(new JSONTokener(text).nextValue());
        } catch (JSONException | ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so an Integer key 1 becomes "1" and a null key
                // becomes "null".
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        // Lists and sets take the array path, so Arrays.asList(1, null) gives [1,null].
        if (value instanceof Collection) value = ((Collection<?>) value).toArray();
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) array.put(toJson(item));
            return array;
        }
        if (value instanceof Date) return dateFormat().format((Date) value);
        // A null becomes JSONObject.NULL so that it prints as null instead of the key being
        // dropped from the object.
        return value == null ? JSONObject.NULL : value;
    }

    private static Object fromJson(Object json) throws JSONException, ParseException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        if (json instanceof String && DATE.matcher((String) json).matches()) return dateFormat().parse((String) json);
        // A JSON null, which JSONObject.get also returns for a null member, becomes Java null;
        // numbers keep whatever type JSONTokener chose.
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * A new format is made on each call because SimpleDateFormat keeps mutable state and cannot be
     * shared across threads.
     */
    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
