package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's player, which hosts these plug-ins on a phone. It logs each message sent to
 * Unity under the tag "Unity", so that a run shows what Unity got.
 */
public class UnityPlayer
{
    /**
     * Unity's own player instead calls the named method on the named game object.
     */
    public static void UnitySendMessage(final String gameObject, final String method, final String message)
    {
        Log.i( "Unity", gameObject + "." + method + ": " + message );
    }
}
