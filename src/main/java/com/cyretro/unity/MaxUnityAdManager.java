/*
 * Holds the plugin's ad state in memory and turns each call into a log line and, for state
 * changes, a named JSON event. Full-screen ads are tracked as sets of loaded ad unit ids: load
 * adds the id and fires its Loaded event, and show removes it and fires Displayed then Hidden, so
 * each load allows exactly one show. Banners live in a map from ad unit id to their settings.
 * Every banner call except createBanner first looks the id up and logs an error when it is
 * missing. The manager's own steps all run synchronously on the caller's thread.
 */
package com.cyretro.unity;

import com.cyretro.sdk.AppLovinSdkConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the ad state behind MaxUnityPlugin. This build has no ad network, so every load fills at
 * once; each change is logged and Unity is told through MaxUnityPlugin.forwardUnityEvent.
 */
public class MaxUnityAdManager
{
    private static final String SDK_NAME = "Max";

    public interface Listener
    {
        void onSdkInitializationComplete();

        void onSdkInitializationComplete(AppLovinSdkConfiguration configuration);
    }

    public interface BackgroundCallback { }

    /**
     * Settings kept for one created banner; a new instance starts hidden, with no background color
     * and no extra parameters.
     */
    private static class Banner
    {
        String position;
        boolean visible;
        String backgroundColor;
        final Map<String, String> extraParameters = new HashMap<>();
    }

    private String sdkKey;
    /**
     * An id stays in a loaded set from its load until its next show, and membership is what the
     * ready checks report.
     */
    private final Set<String> loadedInterstitials = new HashSet<>();
    private final Set<String> loadedRewardedAds = new HashSet<>();
    /**
     * Extra parameters per ad unit id; each inner map is created when the first parameter is set
     * for that id.
     */
    private final Map<String, Map<String, String>> interstitialExtraParameters = new HashMap<>();
    private final Map<String, Map<String, String>> rewardedAdExtraParameters = new HashMap<>();
    private final Map<String, Banner> banners = new HashMap<>();

    /**
     * One key=value line per entry.
     */
    public static String propsStrFromDictionary(final Map<String, String> map)
    {
        // Entries come in the map's own iteration order and each ends with a newline, so a map
        // holding a=1 gives a=1 followed by a newline, and an empty map gives an empty string.
        final StringBuilder props = new StringBuilder();
        for ( Map.Entry<String, String> entry : map.entrySet() )
        {
            props.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( '\n' );
        }
        return props.toString();
    }

    public void initializeSdkWithCompletionHandler(final String sdkKey, final Listener listener)
    {
        // The listener is called on the caller's thread before this method returns; a null
        // listener throws NullPointerException after the key has already been stored and logged.
        this.sdkKey = sdkKey;
        SdkLogger.logInfo( SDK_NAME, "Initialized with sdk key " + sdkKey );
        listener.onSdkInitializationComplete();
    }

    // Interstitials

    public void loadInterstitial(final String adUnitId)
    {
        load( loadedInterstitials, "Interstitial", adUnitId );
    }

    public boolean isInterstitialReady(final String adUnitId)
    {
        return loadedInterstitials.contains( adUnitId );
    }

    public void showInterstitial(final String adUnitId, final String placement)
    {
        // Nothing more is sent when the id was not loaded. Otherwise the ad counts as closed at
        // once, so Hidden follows Displayed with no wait.
        if ( !show( loadedInterstitials, "Interstitial", adUnitId, placement ) ) return;
        forwardEvent( "OnInterstitialHiddenEvent", adUnitId, placement );
    }

    public void setInterstitialExtraParameter(final String adUnitId, final String key, final String value)
    {
        setExtraParameter( interstitialExtraParameters, "Interstitial", adUnitId, key, value );
    }

    // Rewarded ads

    public void loadRewardedAd(final String adUnitId)
    {
        load( loadedRewardedAds, "RewardedAd", adUnitId );
    }

    public boolean isRewardedAdReady(final String adUnitId)
    {
        return loadedRewardedAds.contains( adUnitId );
    }

    public void showRewardedAd(final String adUnitId, final String placement)
    {
        // Follows the interstitial path, with the reward event placed between the other two, so
        // Unity receives Displayed, ReceivedReward, Hidden in that order.
        if ( !show( loadedRewardedAds, "RewardedAd", adUnitId, placement ) ) return;
        forwardEvent( "OnRewardedAdReceivedRewardEvent", adUnitId, placement );
        forwardEvent( "OnRewardedAdHiddenEvent", adUnitId, placement );
    }

    public void setRewardedAdExtraParameter(final String adUnitId, final String key, final String value)
    {
        setExtraParameter( rewardedAdExtraParameters, "RewardedAd", adUnitId, key, value );
    }

    // Full-screen ads: every load fills at once, and a shown ad is no longer loaded.

    private static void load(final Set<String> loaded, final String adType, final String adUnitId)
    {
        // Adding an id that is already loaded changes nothing in the set but still logs and fires
        // another Loaded event. The event name is built from adType, so Interstitial gives
        // OnInterstitialLoadedEvent.
        loaded.add( adUnitId );
        SdkLogger.logDebug( SDK_NAME, adType + " " + adUnitId + " loaded" );
        forwardEvent( "On" + adType + "LoadedEvent", adUnitId, null );
    }

    private static boolean show(final Set<String> loaded, final String adType, final String adUnitId, final String placement)
    {
        // remove both tests for the load and consumes it in one step, so a second show without a
        // new load takes this branch and returns false.
        if ( !loaded.remove( adUnitId ) )
        {
            SdkLogger.logError( SDK_NAME, adType + " " + adUnitId + " shown before it loaded" );
            return false;
        }
        SdkLogger.logDebug( SDK_NAME, adType + " " + adUnitId + " shown at " + placement );
        forwardEvent( "On" + adType + "DisplayedEvent", adUnitId, placement );
        return true;
    }

    private static void setExtraParameter(final Map<String, Map<String, String>> parameters, final String adType, final String adUnitId, final String key, final String value)
    {
        parameters.computeIfAbsent( adUnitId, id -> new HashMap<>() ).put( key, value );
        SdkLogger.logDebug( SDK_NAME, adType + " " + adUnitId + " extra parameter " + key + "=" + value );
    }

    // Banners

    public void createBanner(final String adUnitId, final String bannerPosition)
    {
        // Creating an id that already exists replaces its banner and drops its visibility, color
        // and extra parameters; the Loaded event fires at once.
        final Banner banner = new Banner();
        banner.position = bannerPosition;
        banners.put( adUnitId, banner );
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " created at " + bannerPosition );
        forwardEvent( "OnBannerAdLoadedEvent", adUnitId, null );
    }

    public void showBanner(final String adUnitId)
    {
        final Banner banner = banner( adUnitId, "show" );
        if ( banner == null ) return;
        banner.visible = true;
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " shown at " + banner.position );
    }

    public void hideBanner(final String adUnitId)
    {
        final Banner banner = banner( adUnitId, "hide" );
        if ( banner == null ) return;
        banner.visible = false;
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " hidden" );
    }

    public void setBannerBackgroundColor(final String adUnitId, final String hexColorCode)
    {
        final Banner banner = banner( adUnitId, "color" );
        if ( banner == null ) return;
        banner.backgroundColor = hexColorCode;
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " background color " + hexColorCode );
    }

    public void setBannerExtraParameter(final String adUnitId, final String key, final String value)
    {
        final Banner banner = banner( adUnitId, "set an extra parameter on" );
        if ( banner == null ) return;
        banner.extraParameters.put( key, value );
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " extra parameter " + key + "=" + value );
    }

    public void destroyBanner(final String adUnitId)
    {
        // After removal, later calls on this id fail the lookup and log an error until the banner
        // is created again.
        if ( banner( adUnitId, "destroy" ) == null ) return;
        banners.remove( adUnitId );
        SdkLogger.logDebug( SDK_NAME, "Banner " + adUnitId + " destroyed" );
    }

    // Analytics and variables

    public void trackEvent(final String event, final String parameters)
    {
        SdkLogger.logInfo( SDK_NAME, "Tracked event " + event + " with parameters " + parameters );
    }

    public void loadVariables()
    {
        SdkLogger.logDebug( SDK_NAME, "Variables loaded" );
        // The event carries only its name, because both ids are null and forwardEvent leaves null
        // fields out.
        forwardEvent( "OnVariablesUpdatedEvent", null, null );
    }

    /**
     * Shared lookup for the banner calls. It returns null after logging, so every caller must
     * return on null; action only fills the message, for example "Cannot hide banner b: it was
     * never created".
     */
    private Banner banner(final String adUnitId, final String action)
    {
        final Banner banner = banners.get( adUnitId );
        if ( banner == null )
        {
            SdkLogger.logError( SDK_NAME, "Cannot " + action + " banner " + adUnitId + ": it was never created" );
        }
        return banner;
    }

    /**
     * Builds the payload with name always present, and adUnitId and placement only when they are
     * not null; a load, for example, gives name and adUnitId with no placement key.
     */
    private static void forwardEvent(final String name, final String adUnitId, final String placement)
    {
        final JSONObject args = new JSONObject();
        JsonUtils.putString( args, "name", name );
        if ( adUnitId != null )
        {
            JsonUtils.putString( args, "adUnitId", adUnitId );
        }
        if ( placement != null )
        {
            JsonUtils.putString( args, "placement", placement );
        }
        MaxUnityPlugin.forwardUnityEvent( args );
    }
}
