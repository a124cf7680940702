package com.galnetra.S3DApi;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

public class Utils {
    /**
     * The phone's model, as the parameter server files are named.
     */
    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    /**
     * One id for this phone, made at the first call and kept in its own preferences, so that
     * deleteParams, which clears runIdentifier, leaves it.
     */
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("s3dDevice", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * The Activity behind a Context, unwrapping ContextWrappers; null where there is none.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
