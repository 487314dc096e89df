/*
 * Bridges ActionScript calls to Java methods by reflection and sends results and callbacks back.
 * registerFunction, called from a subclass's initContext, maps a name to a public method. invoke
 * converts each FREObject argument to the parameter's type with toJava, calls the method, and
 * converts the return value with toFlash. Calls back to ActionScript go out as status events whose
 * code is a JSON array of the name and arguments and whose level is FLASH_CALL or CLOSURE.
 */
package com.mivofen.ane;

import android.content.Intent;
import android.os.Bundle;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREByteArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.lantatra.mobile.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The extension's context: exposes public methods of the subclass to ActionScript. Strings, ints,
 * Numbers and Booleans travel as such; objects, arrays and dates as JSON text; a callback as the id
 * of the ActionScript function, which Closure and asyncFlashCall send back in status events.
 */
public abstract class Context extends FREContext implements AndroidActivityWrapper.StateChangeCallback,
        AndroidActivityWrapper.ActivityResultCallback {
    /**
     * Shared by every context and loaded at most once, on first use.
     */
    private static Properties properties;
    private final Map<String, FREFunction> functions = new HashMap<>();

    protected abstract void initContext();

    public void onResume() {
    }

    public void onPause() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onActivityStateChanged(AndroidActivityWrapper.ActivityState state) {
        // Only RESUMED and PAUSED are passed on, and other states are ignored.
        if (state == AndroidActivityWrapper.ActivityState.RESUMED) onResume();
        else if (state == AndroidActivityWrapper.ActivityState.PAUSED) onPause();
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        return functions;
    }

    protected void registerFunction(String name) {
        registerFunction(name, name);
    }

    protected void registerFunction(String name, String methodName) {
        // getMethods includes inherited public methods; when several overloads share the name,
        // each replaces the previous one in the map, so the one that ends up registered follows
        // getMethods' order.
        for (final Method method : getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                functions.put(name, new FREFunction() {
                    @Override
                    public FREObject call(FREContext context, FREObject[] args) {
                        return invoke(method, args);
                    }
                });
            }
        }
    }

    private FREObject invoke(Method method, FREObject[] args) {
        try {
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Extra arguments are dropped and missing ones stay null; a null for a primitive
            // parameter makes Method.invoke throw IllegalArgumentException, which is then reported
            // through fail.
            for (int i = 0; i < types.length && i < args.length; i++) {
                values[i] = toJava(types[i], args[i]);
            }
            return toFlash(method.invoke(this, values));
        } catch (Exception e) {
            // The method's own exception is taken out of its InvocationTargetException wrapper for
            // the message, and fail then throws IllegalStateException out to the runtime.
            Extension.fail("%s failed: %s", method.getName(), e instanceof InvocationTargetException ? e.getCause() : e);
        }
        // fail always throws, so this line is not reached, but Java still needs a return after the
        // catch.
        return null;
    }

    @SuppressWarnings("unchecked")
    private Object toJava(Class<?> type, FREObject object) {
        if (object == null) return null;
        if (type == String.class) return object.getAsString();
        if (type == int.class || type == Integer.class) return object.getAsInt();
        if (type == boolean.class || type == Boolean.class) return object.getAsBool();
        // The string is the id of an ActionScript function, kept so that Closure can name it in a
        // later status event.
        if (type == Closure.class) return new Closure(this, object.getAsString());
        if (type == ByteBuffer.class) {
            FREByteArray bytes = (FREByteArray) object;
            // The bytes are readable only between acquire and release, so they are copied. rewind
            // moves the copy's position back to 0 after put, so a 5-byte array arrives as a buffer
            // with position 0 and limit 5.
            bytes.acquire();
            ByteBuffer source = bytes.getBytes();
            ByteBuffer copy = ByteBuffer.allocate(source.remaining()).put(source);
            bytes.release();
            copy.rewind();
            return copy;
        }
        // Any other parameter type receives the argument as JSON text and gets the parsed value,
        // such as a Map or a List.
        Object value = JSON.parse(object.getAsString());
        if (type == Object[].class) return ((List<?>) value).toArray();
        // Every element must be a String, or toArray throws ArrayStoreException.
        if (type == String[].class) return ((List<?>) value).toArray(new String[0]);
        if (type == Bundle.class) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                // Each parsed value (a String, number, Boolean, Date, HashMap, ArrayList or null)
                // is Serializable, so the cast holds.
                bundle.putSerializable(entry.getKey(), (Serializable) entry.getValue());
            }
            return bundle;
        }
        return value;
    }

    private static FREObject toFlash(Object value) {
        if (value == null) return null;
        if (value instanceof String) return FREObject.newObject((String) value);
        if (value instanceof Boolean) return FREObject.newObject((Boolean) value);
        if (value instanceof Integer) return FREObject.newObject((Integer) value);
        // Integers stay ints, and other Numbers become doubles, so a Long such as 3000000000
        // arrives as an ActionScript Number.
        if (value instanceof Number) return FREObject.newObject(((Number) value).doubleValue());
        // Maps, lists, arrays and Dates travel as JSON text, and a Date becomes a quoted ISO
        // string.
        return FREObject.newObject(JSON.stringify(value));
    }

    /** Asks ActionScript to call method with args; the two leading arguments are not used. */
    public void asyncFlashCall(Object unused, Object unusedToo, String method, Object... args) {
        dispatchCall("FLASH_CALL", method, args);
    }

    void dispatchCall(String level, String name, Object[] args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        // For example, asyncFlashCall(null, null, "onRegisterNotifications", "ON_SUCCESS") sends
        // the code ["onRegisterNotifications","ON_SUCCESS"] at level FLASH_CALL.
        dispatchStatusEventAsync(JSON.stringify(call), level);
    }

    public String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    public String getRequiredProperty(String key) {
        String value = getProperty(key);
        // fail throws, so any value this method returns is non-null.
        if (value == null) Extension.fail("Missing setting %s in extension.properties", key);
        return value;
    }

    /** The extension's settings, read once from extension.properties. */
    public static synchronized Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
            try (InputStream input = Context.class.getResourceAsStream("/extension.properties")) {
                // A missing file leaves the settings empty, and that empty result stays cached; a
                // read error is logged and keeps whatever was loaded before it.
                if (input != null) properties.load(input);
            } catch (IOException e) {
                Extension.warn("Can't read extension.properties: %s", e);
            }
        }
        return properties;
    }
}
