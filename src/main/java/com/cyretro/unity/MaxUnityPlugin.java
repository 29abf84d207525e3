/*
 * Static entry points that Unity calls to run ads through one shared MaxUnityAdManager, plus fixed
 * answers for settings, consent and device queries. maybeInitializePlugin creates that manager on
 * the first initializeSdk or setSdkKey call and raises the plugin flag. Until then, each method
 * that forwards to the manager returns early or returns false. The initializeSdk overloads hand
 * the manager a listener whose no-argument callback marks the SDK as initialized, and two of them
 * also post a built OnSdkInitializedEvent after 500 ms. Events reach Unity through
 * forwardUnityEvent, which sends their JSON text from a small daemon thread pool.
 */
package com.cyretro.unity;

import android.os.Handler;
import android.text.TextUtils;

import com.cyretro.sdk.AppLovinSdkConfiguration;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class exposes the MAX SDK to Unity.
 */
public class MaxUnityPlugin
{
    private static final String TAG = MaxUnityPlugin.class.getSimpleName();
    // This is our communication bridge with our Unity plugin.
    private static MaxUnityAdManager sAdManager;
    /**
     * Set in the same step that creates sAdManager, so a true value means sAdManager is non-null.
     */
    private static boolean sIsPluginInitialized;
    /**
     * Set only from the listeners' no-argument callback, and read only by isInitialized.
     */
    private static boolean sIsSdkInitialized;

    /**
     * Three core threads built by SdkThreadFactory, so events handed to execute may run on any of
     * them.
     */
    private static final ScheduledThreadPoolExecutor sThreadPoolExecutor = new ScheduledThreadPoolExecutor( 3, new SdkThreadFactory() );

    public static void createBanner(final String adUnitId, final String bannerPosition)
    {
        // Calls made before initializeSdk or setSdkKey are dropped without effect.
        if ( !isPluginInitialized() ) return;

        sAdManager.createBanner( adUnitId, bannerPosition );
    }

    public static void createMRec(String adUnitId, String mrecPosition) {}

    public static void destroyBanner(final String adUnitId)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.destroyBanner( adUnitId );
    }

    /**
     * Gives each pool thread the same name, daemon status and maximum priority.
     */
    private static class SdkThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread( runnable, "Max-Unity-Plugin:shared" );
            // Daemon threads do not keep the process alive when only they remain.
            thread.setDaemon( true );
            thread.setPriority( Thread.MAX_PRIORITY );
            // The handler body is empty, so an exception that ends a pool thread produces no
            // output here.
            thread.setUncaughtExceptionHandler( new Thread.UncaughtExceptionHandler()
            {
                @Override
                public void uncaughtException(Thread thread, Throwable th)
                {
                }
            } );
            return thread;
        }
    }

    /**
     * The public form always passes false for the thread flag.
     */
    public static void forwardUnityEvent(final JSONObject event)
    {
        forwardUnityEvent( event, false );
    }

    private static void forwardUnityEvent(final JSONObject event, final boolean isFromMainThread)
    {
        // The event is serialized inside the task, so changes made to the JSONObject after this
        // call but before the task runs are included in the sent text.
        sThreadPoolExecutor.execute( new Runnable()
        {
            @Override
            public void run()
            {
                // Sends the event's JSON string to the Unity GameObject "MaxSdkCallbacks", method
                // "ForwardEvent".
                UnityPlayer.UnitySendMessage( "MaxSdkCallbacks", "ForwardEvent", event.toString() );
            }
        } );
    }

    /**
     * Returns a one-element array. "" + 1.0 gives "1.0" and "" + 1 gives "1", so the output is
     * [{"name":"pangle","adapterClassName":"com.cyretro.unity.MaxUnityPlugin","adapterVersion":"1.0","sdkVersion":"1"}].
     */
    public static String getAvailableMediatedNetworks()
    {
        JSONArray networks = new JSONArray();

        JSONObject network = new JSONObject();
        JsonUtils.putString( network, "name", "pangle" );
        JsonUtils.putString( network, "adapterClassName", "com.cyretro.unity.MaxUnityPlugin" );
        JsonUtils.putString( network, "adapterVersion", "" + 1.0 );
        JsonUtils.putString( network, "sdkVersion", "" + 1 );

        networks.put( network );

        return networks.toString();
    }

    public static boolean getBoolean(String key, boolean defaultValue)
    {
        return true;
    }

    public static int getConsentDialogState()
    {
        return 1;
    }

    public static float getScreenDensity() {
        return 1;
    }

    public static String getSdkConfiguration()
    {
        // Two fixed entries go in, so capacity 2 holds them; the string format comes from
        // propsStrFromDictionary.
        HashMap<String,String> sdkConfig = new HashMap<>( 2 );
        sdkConfig.put( "consentDialogState", "0" );
        sdkConfig.put( "countryCode", "zh_CN" );
        return MaxUnityAdManager.propsStrFromDictionary( sdkConfig );
    }

    public static String getString(String key, String defaultValue)
    {
        return "";
    }

    public static boolean hasUserConsent()
    {
        return false;
    }

    public static void hideBanner(final String adUnitId)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.hideBanner( adUnitId );
    }

    public static void hideMRec(String adUnitId) {}

    /**
     * Uses the key stored by setSdkKey, which is null if setSdkKey never received a non-empty
     * value.
     */
    public static void initializeSdk()
    {
        maybeInitializePlugin();

        sAdManager.initializeSdkWithCompletionHandler( sSdkKey,
                                                       new MaxUnityAdManager.Listener()
                                                       {
                                                           // No @Override here, so the flag is set only if the
                                                           // manager calls this no-argument form.
                                                           public void onSdkInitializationComplete()
                                                           {
                                                               sIsSdkInitialized = true;
                                                           }

                                                           @Override
                                                           public void onSdkInitializationComplete(AppLovinSdkConfiguration configuration)
                                                           {

                                                           }
                                                       }
        );
    }

    /**
     * Posts a success event to Unity 500 ms later, whatever the manager's own initialization
     * reports.
     */
    public static void initializeSdk(String sdkKey)
    {
        maybeInitializePlugin();

        // A Handler built with no arguments binds to the calling thread's Looper and throws on a
        // thread without one, so this overload must be called from a Looper thread such as the
        // main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject event = new JSONObject();
                // Every field, including "true", is stored as a string, matching the values
                // getSdkConfiguration reports.
                JsonUtils.putString( event, "name", "OnSdkInitializedEvent" );
                JsonUtils.putString( event, "consentDialogState", "1" );
                JsonUtils.putString( event, "countryCode", "zh_CN" );
                JsonUtils.putString( event, "isSuccessfullyInitialized", "true" );
                // Goes through the public overload, so the event is sent from a pool thread.
                forwardUnityEvent( event );
            }
        }, 500);

        sAdManager.initializeSdkWithCompletionHandler( sdkKey,
                                                       new MaxUnityAdManager.Listener()
                                                       {
                                                           public void onSdkInitializationComplete()
                                                           {
                                                               sIsSdkInitialized = true;
                                                           }

                                                           @Override
                                                           public void onSdkInitializationComplete(AppLovinSdkConfiguration configuration)
                                                           {

                                                           }
                                                       }
        );
    }

    /**
     * Unlike the single-key overload, this posts no event of its own, so Unity hears only what the
     * manager reports.
     */
    public static void initializeSdk(String sdkKey, String pluginVersion)
    {
        maybeInitializePlugin();

        sAdManager.initializeSdkWithCompletionHandler( sdkKey,
                                                       new MaxUnityAdManager.Listener()
                                                       {
                                                           public void onSdkInitializationComplete()
                                                           {
                                                               sIsSdkInitialized = true;
                                                           }

                                                           @Override
                                                           public void onSdkInitializationComplete(AppLovinSdkConfiguration configuration)
                                                           {

                                                           }
                                                       }
        );
    }

    /**
     * Schedules the same delayed success event as the single-key overload, then starts the manager
     * with sdkKey.
     */
    public static void initializeSdk(String sdkKey, String userId, MaxUnityAdManager.BackgroundCallback backgroundCallback)
    {
        maybeInitializePlugin();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject event = new JSONObject();
                JsonUtils.putString( event, "name", "OnSdkInitializedEvent" );
                JsonUtils.putString( event, "consentDialogState", "1" );
                JsonUtils.putString( event, "countryCode", "zh_CN" );
                JsonUtils.putString( event, "isSuccessfullyInitialized", "true" );
                forwardUnityEvent( event );
            }
        }, 500);

        sAdManager.initializeSdkWithCompletionHandler( sdkKey,
                new MaxUnityAdManager.Listener()
                {
                    public void onSdkInitializationComplete()
                    {
                        sIsSdkInitialized = true;
                    }

                    @Override
                    public void onSdkInitializationComplete(AppLovinSdkConfiguration configuration)
                    {

                    }
                }
        );
    }

    public static boolean isAgeRestrictedUser() {
        return true;
    }

    public static boolean isDoNotSell() {
        return true;
    }

    public static boolean isInitialized()
    {
        // True only when the manager exists and the no-argument completion callback has run.
        return sIsPluginInitialized && sIsSdkInitialized;
    }

    public static boolean isInterstitialReady(String adUnitId)
    {
        // Before the plugin is initialized this reports false instead of touching a null manager.
        if ( !isPluginInitialized() ) return false;

        return sAdManager.isInterstitialReady( adUnitId );
    }

    public static boolean isMuted()
    {
        return false;
    }

    private static boolean isPluginInitialized()
    {
        return sIsPluginInitialized;
    }

    public static boolean isRewardedAdReady(String adUnitId)
    {
        // Before the plugin is initialized this reports false instead of touching a null manager.
        if ( !isPluginInitialized() ) return false;

        return sAdManager.isRewardedAdReady( adUnitId );
    }

    public static boolean isTablet()
    {
        return false;
    }

    public static boolean isVerboseLoggingEnabled() {
        return false;
    }

    public static void loadInterstitial(final String adUnitId)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.loadInterstitial( adUnitId );
    }

    public static void loadMRec(String adUnitId) {}

    public static void loadRewardedAd(final String adUnitId)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.loadRewardedAd( adUnitId );
    }

    public static void loadVariables()
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.loadVariables();
    }

    private static void maybeInitializePlugin()
    {
        // Repeated calls keep the first manager, so state held inside it survives later
        // initializeSdk or setSdkKey calls.
        if ( !isPluginInitialized() )
        {
            sAdManager = new MaxUnityAdManager();
            sIsPluginInitialized = true;
        }
    }

    public static void setBannerBackgroundColor(final String adUnitId, final String hexColorCode)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.setBannerBackgroundColor( adUnitId, hexColorCode );
    }

    public static void setBannerExtraParameter(final String adUnitId, final String key, final String value)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.setBannerExtraParameter( adUnitId, key, value );
    }

    public static void setBannerPlacement(String adUnitId, String placement) {}

    public static void setBannerWidth(String adUnitId, float widthDp) {}

    public static void setDoNotSell(final boolean isDoNotSell) {}

    public static void setHasUserConsent(final boolean hasUserConsent) {}

    public static void setInterstitialExtraParameter(final String adUnitId, final String key, final String value)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.setInterstitialExtraParameter( adUnitId, key, value );
    }

    public static void setIsAgeRestrictedUser(final boolean isAgeRestrictedUser) {}

    public static void setMRecPlacement(String adUnitId, String placement) {}

    public static void setMuted(boolean muted) {}
    public static void setRewardedAdExtraParameter(final String adUnitId, final String key, final String value)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.setRewardedAdExtraParameter( adUnitId, key, value );
    }

    private static String sSdkKey, sUserIdToSet;

    public static void setSdkKey(final String sdkKey)
    {
        // Null or empty keys are ignored and neither create the manager nor overwrite a stored
        // key.
        if ( !TextUtils.isEmpty( sdkKey ) )
        {
            maybeInitializePlugin();
            sSdkKey = sdkKey;
        }
    }

    public static void setUserId(final String userId) {}

    public static void setVerboseLogging(boolean enabled) {}

    public static void showBanner(final String adUnitId)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.showBanner( adUnitId );
    }

    public static void showInterstitial(final String adUnitId, final String placement)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.showInterstitial( adUnitId, placement );
    }

    public static void showInterstitial(final String adUnitId, final String placement, final String customData)
    {
        if ( !isPluginInitialized() ) return;

        // The two strings are joined with no separator: placement "menu" and customData "x" give
        // "menux", and a null customData gives "menunull".
        sAdManager.showInterstitial( adUnitId, placement + customData );
    }
    public static void showMediationDebugger() {}

    public static void showRewardedAd(final String adUnitId, final String placement)
    {
        if ( !isPluginInitialized() ) return;

        sAdManager.showRewardedAd( adUnitId, placement );
    }

    public static void showRewardedAd(final String adUnitId, final String placement, final String customData)
    {
        if ( !isPluginInitialized() ) return;

        // Only the ad unit id is trimmed, so " abc " becomes "abc" while placement and customData
        // are joined as in showInterstitial.
        sAdManager.showRewardedAd( adUnitId == null ? null : adUnitId.trim(), placement + customData );
    }

    public static void startBannerAutoRefresh(String adUnitId) {}

    public static void startMRecAutoRefresh(String adUnitId) {}

    public static void stopBannerAutoRefresh(String adUnitId) {}

    public static void stopMRecAutoRefresh(String adUnitId) {}

    public static void trackEvent(final String event, final String parameters)
    {
        // Events tracked before initialization are dropped.
        if ( !isPluginInitialized() ) return;

        sAdManager.trackEvent( event, parameters );
    }

    public static void updateBannerPosition(String adUnitId, String bannerPosition) {}

    public static void updateMRecPosition(String adUnitId, String mrecPosition) {}
}
