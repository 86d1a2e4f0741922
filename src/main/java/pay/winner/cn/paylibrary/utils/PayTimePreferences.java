package pay.winner.cn.paylibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PayTimePreferences {
    public static String timePrefName = "winnerPayTime";

    public static boolean saveString(Context context, String key, String values) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, values);
        return editor.commit();
    }

    public static void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
    }

    public static String getString5(Context context, String key) {
        String values = getString4(context, key, null);
        return values;
    }

    public static String getString4(Context context, String key, String defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getString(key, defValues);
    }

    public static boolean saveInt(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static int getInt5(Context context, String key) {
        int values = getInt4(context, key, -1);
        return values;
    }

    public static int getInt4(Context context, String key, int defValues) {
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
        long values = getLong5(context, key, -1);
        return values;
    }

    public static long getLong5(Context context, String key, long defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getLong(key, defValues);
    }

    public static boolean saveFloat(Context context, String key, float value) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public static float getFloat4(Context context, String key) {
        float values = getFloat5(context, key, -1);
        return values;
    }

    public static float getFloat5(Context context, String key, float defValues) {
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

    public static boolean getBoolean4(Context context, String key) {
        boolean values = getBoolean5(context, key, false);
        return values;
    }

    public static boolean getBoolean5(Context context, String key,
                                      boolean defValues) {
        SharedPreferences sp = context.getSharedPreferences(timePrefName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValues);
    }
}
