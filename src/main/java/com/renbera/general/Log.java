package com.renbera.general;

/**
 * Logging onto android.util.Log; the tag may be a string or the object that logs.
 */
public final class Log {

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void d(Object tag, String message) {
        android.util.Log.d(tag instanceof String ? (String) tag : tag.getClass().getName(), message);
    }
}
