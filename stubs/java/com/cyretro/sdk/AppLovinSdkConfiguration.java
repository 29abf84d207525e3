package com.cyretro.sdk;

/**
 * Stand-in for the ad SDK's configuration type, which this build does not have. MaxUnityAdManager's
 * Listener names it; nothing reads it.
 */
public class AppLovinSdkConfiguration { }
