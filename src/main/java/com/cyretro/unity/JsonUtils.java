/*
 * Wraps JSONObject.put so a failure is logged through SdkLogger with the key's name instead of
 * thrown, and the object is left without that key.
 */
package com.cyretro.unity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for building the JSON events sent to Unity.
 */
public class JsonUtils
{
    public static void putString(final JSONObject jsonObject, final String key, final String value)
    {
        try
        {
            jsonObject.put( key, value );
        }
        catch ( JSONException ex )
        {
            SdkLogger.logError( "JsonUtils", "Failed to put key " + key + " into JSON", ex );
        }
    }
}
