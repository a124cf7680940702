/*
 * Fetches the device UUID from S3DApi and delivers it to Unity's PluginCanvas object through its
 * UUIDCallBack method.
 */
package com.example.tools;

import android.content.Context;

import com.unity3d.player.UnityPlayer;
import com.galnetra.S3DApi.S3DApi;

public class Util {
    public static void GetUUID(Context context) {
        String uuid = S3DApi.getUUID(context);
        UnityPlayer.UnitySendMessage("PluginCanvas","UUIDCallBack",uuid);
    }
}
