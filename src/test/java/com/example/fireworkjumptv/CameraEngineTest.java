/*
 * A Robolectric test drives CameraEngine with one fake camera. It runs the camera thread's looper
 * so open executes, then pushes one synthetic 640x480 NV21 frame through the preview callback. It
 * checks the gray frame's size and places one pixel just inside and one just outside each edge of
 * the bright figure.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.hardware.Camera;
import android.os.Handler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraEngineTest {
    private byte[] gray;

    @Test public void cropsA4By3PreviewTo16By9AndScalesItTo160x90() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        CameraEngine engine = new CameraEngine(RuntimeEnvironment.getApplication(), new CameraEngine.FrameCallback() {
            @Override public void onFrame(byte[] g, long timestampMs) { gray = g; }
            @Override public void onError(String msg) { }
        });
        engine.start();
        // start only posts open; idling the camera thread's looper runs it, which sets the camera
        // field.
        shadowOf(((Handler) getField(engine, "handler")).getLooper()).idle();
        // The frame shows one figure at grid column 40 with its feet on row 80.
        shadowOf((Camera) getField(engine, "camera")).invokePreviewCallback(TvLauncher.frame(40, 0));
        assertEquals(160 * 90, gray.length);
        // The figure covers grid columns 40..51 and rows 50..79.
        assertEquals(230, gray[50 * 160 + 40] & 0xFF);
        assertEquals(230, gray[79 * 160 + 51] & 0xFF);
        // The three 90s sit just above, just below and just right of the figure, showing the crop
        // and 4:1 scaling add no offset.
        assertEquals(90, gray[49 * 160 + 40] & 0xFF);
        assertEquals(90, gray[80 * 160 + 51] & 0xFF);
        assertEquals(90, gray[79 * 160 + 52] & 0xFF);
        engine.stop();
    }
}
