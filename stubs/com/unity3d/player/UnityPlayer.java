/*
 * Stand-in for the Unity engine, the host program that loads this plug-in and can't be had here.
 * It holds the one member that the plug-in calls and logs what the game would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
