/*
 * Typed SharedPreferences helpers that work like PayPreferences but use the separate private file
 * named by timePrefName. Keys here never collide with keys there, and clear() on one file leaves
 * the other intact. Each call reopens the file through the given Context. Saves write a single key
 * via commit() and return its success flag, and getters without a default delegate to their
 * OrDefault versions.
 */
package pay.winner.cn.paylibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PayTimePreferences {
    /**
     * Mutable public name; changing it redirects all later reads and writes to a different file
     * without moving existing entries.
     */
    public static String timePrefName = "winnerPayTime";

    public static boolean saveString(Context context, String key, String values) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, values);
        // commit() blocks until the write finishes, so the return value reflects whether it was
        // persisted.
        return editor.commit();
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        // Wipes only this file; the commit result is ignored, so failure is silent.
        editor.commit();
    }

    public static String getString(Context context, String key) {
        // An absent key gives null.
        return getStringOrDefault(context, key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getString(key, defValues);
    }

    public static boolean saveInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static int getInt(Context context, String key) {
        // Returns -1 for an absent key; a stored -1 reads the same, so pass a different default
        // when -1 can be a real value.
        return getIntOrDefault(context, key, -1);
    }

    public static int getIntOrDefault(Context context, String key, int defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getInt(key, defValues);
    }

    public static boolean saveLong(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static long getLong(Context context, String key) {
        // Same -1 convention for longs.
        return getLongOrDefault(context, key, -1);
    }

    public static long getLongOrDefault(Context context, String key, long defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        // A key saved under another type, for example saveInt followed by getLong, throws
        // ClassCastException.
        return sp.getLong(key, defValues);
    }

    public static boolean saveFloat(Context context, String key, float value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public static float getFloat(Context context, String key) {
        // Absent floats also read as -1.
        return getFloatOrDefault(context, key, -1);
    }

    public static float getFloatOrDefault(Context context, String key, float defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getFloat(key, defValues);
    }

    public static boolean saveBoolean(Context context, String key,
                                      boolean value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // An absent key gives false, indistinguishable from a stored false.
        return getBooleanOrDefault(context, key, false);
    }

    public static boolean getBooleanOrDefault(Context context, String key,
                                               boolean defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValues);
    }
}
