/*
 * Runs the camera on its own HandlerThread. start creates the thread and posts open, which sets
 * NV21 preview, renders it into an offscreen texture and registers a callback with two reusable
 * buffers. Each frame's luminance plane is cut to a 160x90 gray array and passed to onFrame with
 * an uptime timestamp, all on the camera thread. stop posts close and then quits the looper
 * safely, so the queued close still runs. Failures in open, and errors the camera reports, release
 * the camera and go to onError.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

/** 摄像头采集：在自己的线程上打开第一个摄像头，把 NV21 预览的亮度平面缩成 160x90 灰度帧。 */
public class CameraEngine {
    /**
     * Size of every gray frame passed to onFrame.
     */
    private static final int W = 160, H = 90;

    public interface FrameCallback {
        void onFrame(byte[] gray, long timestampMs);
        void onError(String msg);
    }

    private final FrameCallback callback;
    private HandlerThread thread;
    private Handler handler;
    // Only touched on the camera thread.
    private Camera camera;

    public CameraEngine(Context context, FrameCallback callback) {
        this.callback = callback;
    }

    public void start() {
        // A second start while running does nothing; thread being null is what marks the engine as
        // stopped.
        if (thread != null) return;
        thread = new HandlerThread("camera");
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new Runnable() { @Override public void run() { open(); } });
    }

    public void stop() {
        if (thread == null) return;
        handler.post(new Runnable() { @Override public void run() { close(); } });
        // quitSafely still runs messages already queued, so the close posted just above executes
        // before the thread ends.
        thread.quitSafely();
        thread = null;
    }

    private void open() {
        // With no camera at all, only onError is called and nothing is opened.
        if (Camera.getNumberOfCameras() == 0) { callback.onError("未检测到摄像头"); return; }
        try {
            // Callbacks come to the looper of the thread that opens the camera, which is this one.
            camera = Camera.open(0);
            Camera.Parameters p = camera.getParameters();
            p.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(p);
            Camera.Size size = p.getPreviewSize();
            final int w = size.width, h = size.height;
            // Preview needs an output surface even though nothing is displayed.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.setErrorCallback(new Camera.ErrorCallback() {
                @Override public void onError(int error, Camera c) { close(); callback.onError("摄像头已断开（错误 " + error + "）"); }
            });
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override public void onPreviewFrame(byte[] data, Camera c) {
                    // toGray builds a new array, so the preview buffer can be handed straight back
                    // for reuse.
                    callback.onFrame(toGray(data, w, h), SystemClock.uptimeMillis());
                    // With only two buffers, a frame that arrives while both are held is dropped
                    // rather than queued.
                    c.addCallbackBuffer(data);
                }
            });
            // An NV21 frame holds w*h luminance bytes plus w*h/2 chroma bytes; for 640x480 that is
            // 460800 bytes.
            camera.addCallbackBuffer(new byte[w * h * 3 / 2]);
            camera.addCallbackBuffer(new byte[w * h * 3 / 2]);
            camera.startPreview();
        } catch (Exception e) {
            close();
            callback.onError("摄像头无法打开（可能被占用）");
        }
    }

    private void close() {
        // Guards the second call when the error callback has already closed the camera and stop or
        // a failed open closes it again.
        if (camera == null) return;
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /** A picture taller than 16:9 is cropped to its middle 16:9 band, a wider one is squeezed. */
    private static byte[] toGray(byte[] nv21, int w, int h) {
        // For 640x480, ch = min(480, 360) = 360 and y0 = 60, so camera rows 60..419 are kept; for
        // 1920x1080, ch = 1080 and y0 = 0.
        int ch = Math.min(h, w * 9 / 16), y0 = (h - ch) / 2;
        byte[] gray = new byte[W * H];
        for (int y = 0; y < H; y++) {
            // Nearest-neighbour sampling from the luminance plane only: for 640x480, grid row y
            // reads camera row 60 + 4y.
            int row = (y0 + y * ch / H) * w;
            // For width 640, grid column x reads camera column 4x.
            for (int x = 0; x < W; x++) gray[y * W + x] = nv21[row + x * w / W];
        }
        return gray;
    }
}
