/*
 * Robolectric tests drive MainActivity through its views, reading private fields by reflection.
 * They cover the start button and permission flow, pause and resume, bursts and sound on a jump,
 * rabbits, the calibrate, sensitivity and debug buttons, camera errors, update checks against a
 * local HTTP server, and exit. Most tests launch through TvLauncher with a granted camera and feed
 * NV21 frames. Camera work runs only when a test idles the camera thread's looper, and idling the
 * main looper applies its results.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private FireworksRenderer renderer() { return activity.findViewById(R.id.fireworks); }

    @Before public void setUp() {
        // A TV with no camera, and port 1 is closed, so the start-up update check fails at once.
        updateUrl(1);
        // Clearing camera info leaves zero cameras unless a test adds one.
        ShadowCamera.clearCameraInfo();
    }

    private static void updateUrl(int port) {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("update_url", "http://localhost:" + port + "/update.json").commit();
    }

    private String text(int id) { return ((TextView) activity.findViewById(id)).getText().toString(); }

    private void click(int id) { activity.findViewById(id).performClick(); }

    private void running(int frames, int... xAndLift) {
        // Grants the camera permission, registers camera 0, launches the app and presses start.
        controller = TvLauncher.startWithCamera();
        activity = controller.get();
        // The empty first frame becomes the detector's background, so the figures fed after it are
        // seen.
        TvLauncher.feed(activity, TvLauncher.frame());
        for (int i = 0; i < frames; i++) TvLauncher.feed(activity, TvLauncher.frame(xAndLift));
    }

    private void jumpOnce() {
        running(3, 70, 0);
        // Five raised frames (about 333 ms in the air), then three landing frames.
        for (int lift : new int[] {10, 10, 10, 10, 10, 0, 0, 0}) TvLauncher.feed(activity, TvLauncher.frame(70, lift));
    }

    /** Runs the camera thread's pending work, then the main thread's. */
    private void idleCamera() {
        // The activity's "camera" field holds the CameraEngine, and this reads that engine's
        // thread.
        HandlerThread thread = getField(getField(activity, "camera"), "thread");
        shadowOf(thread.getLooper()).idle();
        // Camera-thread work hands its results to the main thread, so the main thread must be
        // idled second.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the update checks to end, then runs what they handed to the main thread. */
    private static void settle() throws InterruptedException {
        // Joins both the start-up check and any manual ones, waiting at most 5 s for each.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("update-check")) t.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void launchShowsPromptFocusesStartAndLaunchesIdleFireworks() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(text(R.id.status).startsWith("按遥控器确定键开始"));
        assertTrue(activity.findViewById(R.id.btn_start).isFocused());
        // With nobody present the launch rate is 0.25 a second, so six seconds bring about one and
        // a half rockets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(((List<?>) getField(renderer(), "particles")).isEmpty());
    }

    @Test public void startAsksForTheCameraThenPlaysAndPauses() throws InterruptedException {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        click(R.id.btn_start);
        // Without the permission, pressing start asks for CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // An empty results array is a refusal.
        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[0]);
        assertTrue(text(R.id.status).startsWith("未获得摄像头权限"));

        activity.onRequestPermissionsResult(101, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once granted, open still waits on the camera thread until it is idled here.
        idleCamera();
        Object engine = getField(activity, "camera");
        Camera camera = getField(engine, "camera");
        HandlerThread thread = getField(engine, "thread");
        AudioTrack music = getField(getField(activity, "audio"), "music");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());
        assertEquals("暂停", text(R.id.btn_start));
        assertTrue(text(R.id.status).startsWith("运行中"));

        // Home or another app releases the camera and pauses the music until the game is back.
        controller.pause();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
        // Joining waits for the camera thread to end, so the release is done before it is checked.
        thread.join();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        idleCamera();
        // Resuming builds a new camera and thread, so both fields are read again.
        camera = getField(engine, "camera");
        thread = getField(engine, "thread");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, music.getPlayState());

        click(R.id.btn_start);
        assertEquals("开始", text(R.id.btn_start));
        assertEquals("已暂停", text(R.id.status));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, music.getPlayState());
        thread.join();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test public void aJumpBurstsAFireworkWithABoomAndUpdatesTheStats() {
        jumpOnce();
        AudioTrack boom = getField(getField(activity, "audio"), "boom");
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, boom.getPlayState());
        String stats = text(R.id.stats);
        // One jump in 3 s shows as 0.3 per second, with one of at most five people present.
        assertTrue(stats, stats.startsWith("人数 1/5   跳跃 0.3 次/秒   累计 1 次"));
        // The stats line shows the renderer's current launch rate.
        assertTrue(stats.contains(String.format("烟花 %.1f 个/秒", (float) getField(renderer(), "launchRate"))));
        // A jump adds at least 40 + 10 × players = 50 sparks, even at zero power.
        assertTrue(((List<?>) getField(renderer(), "particles")).size() >= 50);
    }

    @Test public void eachPlayerGetsARabbitThatLeavesTheGroundWithThem() {
        running(3, 40, 0, 110, 0);
        TvLauncher.feed(activity, TvLauncher.frame(40, 10, 110, 0));
        JumpDetector.PlayerBox[] rabbits = getField(renderer(), "players");
        assertEquals(2, rabbits.length);
        // One rabbit is raised and one is not; the test does not depend on their order.
        assertTrue(rabbits[0].inAir != rabbits[1].inAir);
    }

    @Test public void calibrateLearnsTheNextFrameAndClearsTotals() {
        jumpOnce();
        click(R.id.btn_calibrate);
        assertTrue(text(R.id.status).startsWith("已校准"));
        // After calibration the standing figure is part of the background, so nobody is counted
        // and the totals read zero.
        for (int i = 0; i < 4; i++) TvLauncher.feed(activity, TvLauncher.frame(70, 0));
        assertTrue(text(R.id.stats).startsWith("人数 0/5   跳跃 0.0 次/秒   累计 0 次"));
    }

    @Test public void sensitivityButtonsStepTheDetectorsLevel() {
        running(3);
        click(R.id.btn_sense_up);
        // One step up from the starting level 3.
        assertEquals("灵敏度 4/5（调高可识别小幅跳跃）", text(R.id.status));
        TvLauncher.feed(activity, TvLauncher.frame());
        // The stats line only shows the new level once further frames have gone through the
        // detector.
        TvLauncher.feed(activity, TvLauncher.frame());
        assertTrue(text(R.id.stats).endsWith("灵敏度 4/5"));
        click(R.id.btn_sense_down);
        assertEquals("灵敏度 3/5（调低可减少误触发）", text(R.id.status));
    }

    @Test public void debugShowsBoxesAndMaskUntilPressedAgain() {
        running(3, 70, 0);
        click(R.id.btn_debug);
        assertTrue(text(R.id.status).startsWith("调试开启"));
        for (int i = 0; i < 3; i++) TvLauncher.feed(activity, TvLauncher.frame(70, 0));
        JumpDetector.DebugInfo info = getField(renderer(), "debugInfo");
        assertEquals(1, info.boxes.length);
        // The mask bitmap is created with the first debug info.
        assertNotNull(getField(renderer(), "maskBitmap"));
        click(R.id.btn_debug);
        assertEquals("调试已关闭", text(R.id.status));
        assertNull(getField(renderer(), "debugInfo"));
    }

    @Test public void cameraTroubleIsShownWithoutACrash() {
        // The permission is granted but setUp left no camera, so open reports that no camera was
        // found.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(R.id.btn_start);
        idleCamera();
        assertEquals("摄像头提示：未检测到摄像头", text(R.id.status));

        // Starts a second activity that does have a camera.
        running(1);
        Camera camera = getField(getField(activity, "camera"), "camera");
        // Reads the error callback that the engine registered on the Camera.
        Camera.ErrorCallback onError = getField(camera, "mErrorCallback");
        // Fires a server-died error. The engine closes the camera and reports the error; idling
        // delivers the status text.
        onError.onError(Camera.CAMERA_ERROR_SERVER_DIED, camera);
        idleCamera();
        assertTrue(text(R.id.status).startsWith("摄像头提示：摄像头已断开"));
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test public void updateCheckTellsUpToDateFailedOnRequestOnlyAndOffersANewerRelease() throws Exception {
        // Per the assertions below, this server offers a release that is not newer than the
        // installed version 1.0.
        HttpServer server = UpdateServer.start(0, 1, "1.0", "");
        updateUrl(server.getAddress().getPort());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // The silent start-up check shows nothing when the app is up to date.
        assertNull(ShadowToast.getLatestToast());
        click(R.id.btn_update);
        settle();
        assertEquals("已是最新版本 1.0", ShadowToast.getTextOfLatestToast());
        // With the server gone, the manual check fails with a toast and offers no dialog.
        server.stop(0);
        click(R.id.btn_update);
        settle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("检查更新失败"));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // A higher versionCode makes the next check offer the release in a dialog.
        server = UpdateServer.start(0, 2, "1.1", "更多烟花");
        updateUrl(server.getAddress().getPort());
        click(R.id.btn_update);
        settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("发现新版本 1.1", shadowOf(dialog).getTitle().toString());
        // The download button starts ACTION_VIEW on the url from the JSON.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:" + server.getAddress().getPort() + "/fireworkjumptv-1.1.apk",
                shadowOf(activity).getNextStartedActivity().getDataString());
        server.stop(0);
    }

    @Test public void exitFinishesAndReleasesEverything() throws InterruptedException {
        running(1);
        Camera camera = getField(getField(activity, "camera"), "camera");
        HandlerThread thread = getField(getField(activity, "camera"), "thread");
        click(R.id.btn_exit);
        assertTrue(activity.isFinishing());
        // Runs the rest of the lifecycle so the activity releases the camera, renderer and audio.
        controller.pause().stop().destroy();
        thread.join();
        assertTrue(shadowOf(camera).isReleased());
        assertFalse((boolean) getField(renderer(), "running"));
        // A released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, ((AudioTrack) getField(getField(activity, "audio"), "music")).getState());
    }
}
