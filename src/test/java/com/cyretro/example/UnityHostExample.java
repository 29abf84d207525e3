/*
 * Walks through each feature in turn as a host would. It lists a microphone and records from it,
 * then lists cameras and streams, zooms and photographs with the first. Next it feeds a legacy
 * camera callback, and finally it drives the ad plugin through load, show, banner, event and
 * configuration calls. Each device is stopped before the next section starts, and the printed
 * lines mix with library logs on standard output.
 */
package com.cyretro.example;

import ai.evvador.natdevice.CameraCallback;
import android.hardware.Camera;
import android.os.Looper;
import api.natsuite.natdevice.AudioBuffer;
import api.natsuite.natdevice.AudioDevice;
import api.natsuite.natdevice.CameraDevice;
import api.natsuite.natdevice.CameraImage;
import com.cyretro.unity.MaxUnityPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: plays Unity's part on the stand-ins and prints what each feature gives,
 * with Robolectric's log. It asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static void idle (long millis) {
        // Camera callbacks are delivered through the main looper, so time is advanced there
        // instead of slept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static float iso (CameraImage image) {
        final ByteBuffer buffer = ByteBuffer.allocate(4);
        // NaN marks a photo without ISO metadata.
        return image.metadata(CameraImage.ISO, buffer) ? buffer.order(ByteOrder.nativeOrder()).getFloat(0) : Float.NaN;
    }

    @Test
    public void playUnitysPart () throws Exception {
        // Sends library log lines to standard output so they appear between the printed ones.
        ShadowLog.stream = System.out;

        System.out.println("== Microphones");
        for (AudioDevice device : AudioDevice.devices())
            System.out.println(device.uniqueID() + " " + device.name() + " flags " + device.flags() + " echo cancellation " + device.echoCancellation());
        final AudioDevice microphone = AudioDevice.devices()[0];
        microphone.setSampleRate(48000);
        final List<String> buffers = new CopyOnWriteArrayList<>();
        microphone.startRunning(sampleBuffer -> {
            final AudioBuffer buffer = (AudioBuffer)sampleBuffer;
            buffers.add(buffer.sampleCount() + " samples at " + buffer.sampleRate() + " Hz, " + buffer.channelCount() + " channel(s)");
        });
        // Audio arrives in real time, so the thread sleeps, and only the first three buffers are
        // printed.
        Thread.sleep(400);
        microphone.stopRunning();
        buffers.stream().limit(3).forEach(System.out::println);

        System.out.println("== Cameras");
        for (CameraDevice device : CameraDevice.devices())
            System.out.println(device.uniqueID() + " flags " + device.flags() + " preview " + device.previewResolution()
                + " photo " + device.photoResolution() + " at " + device.frameRate() + " fps");
        final CameraDevice camera = CameraDevice.devices()[0];
        final List<String> frames = new CopyOnWriteArrayList<>();
        camera.startRunning(sampleBuffer -> {
            final CameraImage image = (CameraImage)sampleBuffer;
            frames.add(image.width() + "x" + image.height() + ", " + image.planeCount() + " planes, timestamp " + image.timestamp());
        });
        idle(100);
        frames.forEach(System.out::println);
        // Zoom and bias are changed while the camera runs; the printed values are the ones read
        // back, which need not match the values that were set.
        camera.setZoomRatio(2);
        camera.setExposureBias(1);
        System.out.println("zoom " + camera.zoomRatio() + ", exposure bias " + camera.exposureBias());
        camera.capturePhoto(sampleBuffer -> {
            final CameraImage photo = (CameraImage)sampleBuffer;
            System.out.println("photo " + photo.width() + "x" + photo.height() + ", ISO " + iso(photo));
        });
        // The photo handler prints during this idle, not when capturePhoto returns.
        idle(100);
        camera.stopRunning();
        System.out.println("running " + camera.running());

        System.out.println("== Legacy camera");
        System.loadLibrary("NatDevice");
        // The two numbers are the handler and context ids that appear in the native log lines.
        final CameraCallback callback = new CameraCallback(1234, 5678);
        final Camera legacyCamera = Camera.open();
        legacyCamera.setPreviewCallback(callback);
        // This is a 640x480 frame at 1.5 bytes per pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        shadowOf(legacyCamera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, legacyCamera);

        System.out.println("== Ads");
        MaxUnityPlugin.setSdkKey("example-sdk-key");
        MaxUnityPlugin.initializeSdk("example-sdk-key");
        // Time is advanced so that anything initialization posts to the main looper runs before
        // isInitialized is printed.
        idle(500);
        System.out.println("initialized " + MaxUnityPlugin.isInitialized());
        MaxUnityPlugin.loadInterstitial("interstitial");
        System.out.println("interstitial ready " + MaxUnityPlugin.isInterstitialReady("interstitial"));
        // Showing consumes the load, so this id would need another load before it could show
        // again.
        MaxUnityPlugin.showInterstitial("interstitial", "level_end");
        MaxUnityPlugin.loadRewardedAd("rewarded");
        System.out.println("rewarded ad ready " + MaxUnityPlugin.isRewardedAdReady("rewarded"));
        MaxUnityPlugin.showRewardedAd("rewarded", "shop");
        // An id that was never loaded follows the failing path: an error is logged and no events
        // are sent.
        MaxUnityPlugin.showInterstitial("never-loaded", "menu");
        // The banner is created, hidden and destroyed in that order; hiding or destroying it first
        // would only log that it was never created.
        MaxUnityPlugin.createBanner("banner", "bottom_center");
        MaxUnityPlugin.hideBanner("banner");
        MaxUnityPlugin.destroyBanner("banner");
        MaxUnityPlugin.trackEvent("level_up", "{\"level\":2}");
        MaxUnityPlugin.loadVariables();
        System.out.println("sdk configuration:\n" + MaxUnityPlugin.getSdkConfiguration());
        System.out.println("mediated networks " + MaxUnityPlugin.getAvailableMediatedNetworks());
        // Events reach Unity from the plugin's thread pool.
        Thread.sleep(500);
    }
}
