package com.example.fireworkjumptv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: stands in for the TV, its remote and its USB camera, with Robolectric as the Android
 * host. Runs MainActivity, grants the camera, presses 开始, then feeds the real CameraEngine 20 s of
 * 640x480 NV21 preview frames at 15 a second: an empty grey room, then two bright figures who step
 * in and jump at different paces. Prints the status and stats lines once a second.
 * -Dupdate.url=... points the app's update check at a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class TvLauncher {
    static final int CAM_W = 640, CAM_H = 480, FRAME_MS = 1000 / 15;

    @Test public void run() {
        String url = System.getProperty("update.url");
        if (url != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("update_url", url).commit();
        }
        MainActivity activity = startWithCamera().get();
        for (int f = 0; f < 300; f++) {
            // Each figure is in the air for 0.4 s of its own period, 1.2 s and 2 s.
            int liftA = (f * FRAME_MS) % 1200 < 400 ? 10 : 0, liftB = (f * FRAME_MS) % 2000 < 400 ? 12 : 0;
            feed(activity, f < 15 ? frame() : frame(40, liftA, 110, liftB));
            if (f % 15 == 14) {
                System.out.println(((TextView) activity.findViewById(R.id.status)).getText());
                System.out.println(((TextView) activity.findViewById(R.id.stats)).getText());
            }
        }
    }

    /** Launches the app on a TV with one camera that may be used, and presses 开始. */
    static ActivityController<MainActivity> startWithCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.btn_start).performClick();
        return controller;
    }

    /** A grey room with a bright 12x30 figure (in 160x90 grid pixels) per x and lift pair, feet on row 80. */
    static byte[] frame(int... xAndLift) {
        byte[] nv21 = new byte[CAM_W * CAM_H * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        Arrays.fill(nv21, 0, CAM_W * CAM_H, (byte) 90);
        for (int i = 0; i < xAndLift.length; i += 2) {
            // The engine keeps camera rows 60..419, four camera pixels to a grid pixel.
            int bottom = 60 + 4 * (80 - xAndLift[i + 1]);
            for (int y = bottom - 120; y < bottom; y++) Arrays.fill(nv21, y * CAM_W + 4 * xAndLift[i], y * CAM_W + 4 * xAndLift[i] + 48, (byte) 230);
        }
        return nv21;
    }

    /** Delivers one preview frame on the camera's thread, then lets the app's clock run a frame's time. */
    static void feed(Activity activity, byte[] nv21) {
        Object engine = ReflectionHelpers.getField(activity, "camera");
        Handler handler = ReflectionHelpers.getField(engine, "handler");
        handler.post(() -> shadowOf((Camera) ReflectionHelpers.getField(engine, "camera")).invokePreviewCallback(nv21));
        shadowOf(handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
    }
}
