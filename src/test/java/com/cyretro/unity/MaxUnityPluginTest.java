/*
 * Robolectric tests drive MaxUnityPlugin only through its static calls and check two outputs. One
 * is the SDK log under the tag AxxxinSdk, read with lastSdkLog. The other is the events sent to
 * Unity, which the UnityPlayer stub writes to the log under the tag Unity and unityEvents parses
 * back into JSON. Each test starts from the static state that newProcess clears, usually sets a
 * key with setSdkKey, then calls the plugin in the order a game would. Events may arrive in any
 * order, so tests compare names as sets and pick single events by name, while the initialization
 * event is released by idling the main looper.
 */
package com.cyretro.unity;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaxUnityPluginTest {

    /**
     * The UnityPlayer stub logs "gameObject.method: message", so this prefix means the plugin
     * sends to the game object MaxSdkCallbacks and its method ForwardEvent, and the rest of each
     * log line is the event's JSON.
     */
    private static final String PREFIX = "MaxSdkCallbacks.ForwardEvent: ";

    // Unity starts each game with a new process, so each test starts with a plugin never initialized.
    @Before
    public void newProcess () {
        // These names must match the plugin's static fields exactly, since they are set by
        // reflection; renaming a field there needs the same change here, or the reset fails before
        // every test.
        for (String field : new String[] { "sAdManager", "sSdkKey" })
            ReflectionHelpers.setStaticField(MaxUnityPlugin.class, field, null);
        for (String field : new String[] { "sIsPluginInitialized", "sIsSdkInitialized" })
            ReflectionHelpers.setStaticField(MaxUnityPlugin.class, field, false);
    }

    // Events reach Unity from the plugin's thread pool, so they are awaited.
    private static List<JSONObject> unityEvents (int count) throws Exception {
        // Polls every 10 ms for at most 5 s of real time until at least count events are logged;
        // on timeout it falls through and the size check below fails.
        final long deadline = System.currentTimeMillis() + 5000;
        while (ShadowLog.getLogsForTag("Unity").size() < count && System.currentTimeMillis() < deadline)
            Thread.sleep(10);
        // The extra 100 ms lets a late surplus event arrive so the exact count check catches it;
        // with count 0 the loop exits at once and only this wait can catch a stray event.
        Thread.sleep(100);
        final List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Every log under the tag Unity must be a forwarded event, since anything else fails
            // here before parsing.
            assertTrue(item.msg.startsWith(PREFIX));
            events.add(new JSONObject(item.msg.substring(PREFIX.length())));
        }
        // Equality, not at least, so one event too many fails the test as surely as one too few.
        assertEquals(count, events.size());
        return events;
    }

    // The pool's threads may deliver events in any order.
    private static Set<String> names (List<JSONObject> events) throws Exception {
        final Set<String> names = new HashSet<>();
        for (JSONObject event : events)
            names.add(event.getString("name"));
        return names;
    }

    /**
     * Returns the first event with that name, so with duplicates only the first is checked; no
     * match fails the test with the name in the message.
     */
    private static JSONObject event (List<JSONObject> events, String name) throws Exception {
        for (JSONObject event : events)
            if (event.getString("name").equals(name))
                return event;
        throw new AssertionError(name + " not sent");
    }

    private static Set<String> setOf (String... names) {
        return new HashSet<>(Arrays.asList(names));
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been logged under AxxxinSdk yet, so call
     * it only after a call that logs.
     */
    private static String lastSdkLog () {
        final List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AxxxinSdk");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void initializeSdkWithKeyTellsUnityAfterHalfASecond () throws Exception {
        // Neither a fresh plugin nor one that has only been given a key counts as initialized;
        // only initializeSdk sets it.
        assertFalse(MaxUnityPlugin.isInitialized());
        MaxUnityPlugin.setSdkKey("sdk-key");
        assertFalse(MaxUnityPlugin.isInitialized());
        MaxUnityPlugin.initializeSdk("sdk-key");
        assertTrue(MaxUnityPlugin.isInitialized());
        assertEquals("[Max] Initialized with sdk key sdk-key", lastSdkLog());
        // The event is due 500 ms after initializeSdk on the main looper's clock, which idleFor
        // advances without real waiting. At 499 ms it is still pending, as unityEvents(0)
        // confirms, and 1 more ms releases it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        unityEvents(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        final JSONObject event = unityEvents(1).get(0);
        assertEquals("OnSdkInitializedEvent", event.getString("name"));
        assertEquals("true", event.getString("isSuccessfullyInitialized"));
        assertEquals("1", event.getString("consentDialogState"));
    }

    @Test
    public void everyInitializeOverloadInitializesWithItsKeyAndOnlyTheThreeArgumentOneTellsUnity () throws Exception {
        // The no-argument overload is checked only for the initialized flag, not for a log line.
        MaxUnityPlugin.initializeSdk();
        assertTrue(MaxUnityPlugin.isInitialized());
        // Resets the static state mid-test so the next overload starts uninitialized and its own
        // key shows in the log.
        newProcess();
        MaxUnityPlugin.initializeSdk("second-key", "1.0");
        assertTrue(MaxUnityPlugin.isInitialized());
        assertEquals("[Max] Initialized with sdk key second-key", lastSdkLog());
        newProcess();
        MaxUnityPlugin.initializeSdk("third-key", "user", null);
        assertTrue(MaxUnityPlugin.isInitialized());
        assertEquals("[Max] Initialized with sdk key third-key", lastSdkLog());
        // All three calls happened before this idle, yet exactly one event arrives, which the name
        // ties to the three-argument call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(setOf("OnSdkInitializedEvent"), names(unityEvents(1)));
    }

    @Test
    public void anEmptySdkKeyLeavesThePluginUnstartedAndAdCallsIgnored () throws Exception {
        // An empty key leaves every later call without effect: no event, no readiness and no
        // initialization, and none of them throws.
        MaxUnityPlugin.setSdkKey("");
        MaxUnityPlugin.loadInterstitial("inter");
        MaxUnityPlugin.setInterstitialExtraParameter("inter", "mode", "quiet");
        MaxUnityPlugin.setRewardedAdExtraParameter("reward", "mode", "quiet");
        MaxUnityPlugin.setBannerExtraParameter("banner", "adaptive", "true");
        MaxUnityPlugin.showRewardedAd("reward", "shop", "x1");
        MaxUnityPlugin.createBanner("banner", "bottom_center");
        assertFalse(MaxUnityPlugin.isInterstitialReady("inter"));
        assertFalse(MaxUnityPlugin.isInitialized());
        // Waits the 100 ms margin so an event from any of the ignored calls above would still be
        // caught.
        unityEvents(0);
    }

    @Test
    public void interstitialsLoadShowOnceAndRefuseToShowUnloaded () throws Exception {
        MaxUnityPlugin.setSdkKey("sdk-key");
        MaxUnityPlugin.setInterstitialExtraParameter("inter", "mode", "quiet");
        assertEquals("[Max] Interstitial inter extra parameter mode=quiet", lastSdkLog());
        // Loading makes the unit ready at once, before its loaded event reaches Unity.
        MaxUnityPlugin.loadInterstitial("inter");
        assertTrue(MaxUnityPlugin.isInterstitialReady("inter"));
        // Showing consumes the load, so readiness drops back to false.
        MaxUnityPlugin.showInterstitial("inter", "menu");
        assertFalse(MaxUnityPlugin.isInterstitialReady("inter"));
        // The second show has nothing loaded: it only logs, and the count of three below proves it
        // sends no event.
        MaxUnityPlugin.showInterstitial("inter", "menu", "x1");
        assertEquals("[Max] Interstitial inter shown before it loaded", lastSdkLog());
        final List<JSONObject> events = unityEvents(3);
        assertEquals(setOf("OnInterstitialLoadedEvent", "OnInterstitialDisplayedEvent", "OnInterstitialHiddenEvent"), names(events));
        // The hidden event carries the unit and the placement of the show that displayed it.
        assertEquals("inter", event(events, "OnInterstitialHiddenEvent").getString("adUnitId"));
        assertEquals("menu", event(events, "OnInterstitialHiddenEvent").getString("placement"));
    }

    @Test
    public void rewardedAdsRewardOnShowAndJoinPlacementWithCustomData () throws Exception {
        MaxUnityPlugin.setSdkKey("sdk-key");
        // A show before any load and a show with a null unit both send nothing, since the count
        // below leaves room only for the four events of the one load and show.
        MaxUnityPlugin.showRewardedAd("reward", "shop");
        MaxUnityPlugin.showRewardedAd(null, "shop", "x1");
        MaxUnityPlugin.setRewardedAdExtraParameter("reward", "mode", "quiet");
        MaxUnityPlugin.loadRewardedAd("reward");
        assertTrue(MaxUnityPlugin.isRewardedAdReady("reward"));
        // The padded id still reaches the ad loaded as "reward", and the reward event reports the
        // id without spaces.
        MaxUnityPlugin.showRewardedAd(" reward ", "shop", "x1");
        assertFalse(MaxUnityPlugin.isRewardedAdReady("reward"));
        final List<JSONObject> events = unityEvents(4);
        assertEquals(setOf("OnRewardedAdLoadedEvent", "OnRewardedAdDisplayedEvent", "OnRewardedAdReceivedRewardEvent", "OnRewardedAdHiddenEvent"), names(events));
        // The reward's placement is the placement followed directly by the custom data: "shop" and
        // "x1" give "shopx1".
        assertEquals("shopx1", event(events, "OnRewardedAdReceivedRewardEvent").getString("placement"));
        assertEquals("reward", event(events, "OnRewardedAdReceivedRewardEvent").getString("adUnitId"));
    }

    @Test
    public void bannersAreCreatedChangedAndDestroyed () throws Exception {
        MaxUnityPlugin.setSdkKey("sdk-key");
        // Showing a banner that was never created logs this message and sends nothing to Unity.
        MaxUnityPlugin.showBanner("banner");
        assertEquals("[Max] Cannot show banner banner: it was never created", lastSdkLog());
        MaxUnityPlugin.createBanner("banner", "bottom_center");
        MaxUnityPlugin.showBanner("banner");
        assertEquals("[Max] Banner banner shown at bottom_center", lastSdkLog());
        MaxUnityPlugin.setBannerBackgroundColor("banner", "#000000");
        assertEquals("[Max] Banner banner background color #000000", lastSdkLog());
        MaxUnityPlugin.setBannerExtraParameter("banner", "adaptive", "true");
        assertEquals("[Max] Banner banner extra parameter adaptive=true", lastSdkLog());
        MaxUnityPlugin.hideBanner("banner");
        assertEquals("[Max] Banner banner hidden", lastSdkLog());
        MaxUnityPlugin.destroyBanner("banner");
        assertEquals("[Max] Banner banner destroyed", lastSdkLog());
        // After destroy the banner is forgotten, so hiding it logs the same message as a banner
        // never created.
        MaxUnityPlugin.hideBanner("banner");
        assertEquals("[Max] Cannot hide banner banner: it was never created", lastSdkLog());
        // Of all the banner calls, only one event reaches Unity: the loaded event naming the unit.
        final JSONObject event = unityEvents(1).get(0);
        assertEquals("OnBannerAdLoadedEvent", event.getString("name"));
        assertEquals("banner", event.getString("adUnitId"));
    }

    @Test
    public void trackEventLogsAndLoadVariablesTellsUnity () throws Exception {
        MaxUnityPlugin.setSdkKey("sdk-key");
        // The parameters string is logged verbatim after the event name, and tracking sends no
        // event to Unity.
        MaxUnityPlugin.trackEvent("level_up", "{\"level\":2}");
        assertEquals("[Max] Tracked event level_up with parameters {\"level\":2}", lastSdkLog());
        MaxUnityPlugin.loadVariables();
        // Only the variables event arrives, which also shows trackEvent sent nothing.
        assertEquals(setOf("OnVariablesUpdatedEvent"), names(unityEvents(1)));
    }

    @Test
    public void configurationIsAPropertiesStringAndNetworksAreJson () throws Exception {
        // Called without setSdkKey, so the configuration is available before any key is given; it
        // is key=value lines joined by \n.
        final List<String> lines = Arrays.asList(MaxUnityPlugin.getSdkConfiguration().split("\n"));
        assertEquals(2, lines.size());
        assertTrue(lines.contains("consentDialogState=0"));
        // contains is used, so the order of the two lines is not fixed.
        assertTrue(lines.contains("countryCode=zh_CN"));
        // The networks come back as a JSON array string whose first entry is read by name, adapter
        // version and SDK version.
        final JSONObject network = new JSONArray(MaxUnityPlugin.getAvailableMediatedNetworks()).getJSONObject(0);
        assertEquals("pangle", network.getString("name"));
        assertEquals("1.0", network.getString("adapterVersion"));
        assertEquals("1", network.getString("sdkVersion"));
    }

    @Test
    public void forwardUnityEventSendsTheJsonToMaxSdkCallbacks () throws Exception {
        final JSONObject event = new JSONObject().put("name", "OnCustomEvent");
        // Unlike the plugin's own events, this one needs no key and no initialization.
        MaxUnityPlugin.forwardUnityEvent(event);
        unityEvents(1);
        // The message is exactly the prefix and the object's compact JSON, with nothing added
        // around it.
        assertEquals(PREFIX + "{\"name\":\"OnCustomEvent\"}", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
