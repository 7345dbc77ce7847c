/*
 * Runs the game screen. Camera grayscale frames go into JumpDetector, whose jump and stats
 * callbacks are posted to the main thread to drive FireworksRenderer and the stats text. The
 * buttons map to start/pause, recalibration, sensitivity, debug view, update check and exit. The
 * playing flag holds the game state: togglePlay and startPlay change it, while onPause and
 * onResume stop and restart the camera and music from it without clearing it. Camera permission is
 * checked on each start, and when a request is needed, startPlay runs from its result.
 */
package com.example.fireworkjumptv;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    /**
     * Matched in onRequestPermissionsResult to recognise the camera request.
     */
    private static final int REQ_CAMERA = 101;

    private FireworksRenderer renderer;
    private AudioEngine audio;
    private CameraEngine camera;
    private JumpDetector detector;
    private TextView statsView, statusView;
    private Button startButton;
    /**
     * Detector callbacks arrive on the thread that delivers camera frames, so every view change
     * goes through this main-looper handler.
     */
    private Handler ui;
    private boolean playing;
    private boolean autoUpdateChecked;
    private boolean debug;
    /**
     * Latest snapshot, so turning debug on can pass debug data to the renderer without waiting for
     * the next stats.
     */
    private JumpDetector.Stats lastStats;
    private UpdateChecker updateChecker;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ui = new Handler(Looper.getMainLooper());

        renderer = findViewById(R.id.fireworks);
        audio = new AudioEngine(this);
        renderer.setAudio(audio);
        // The renderer runs at zero intensity before play starts.
        renderer.setIntensity(0f, 0);
        renderer.startRendering();
        statsView = findViewById(R.id.stats);
        statusView = findViewById(R.id.status);
        startButton = findViewById(R.id.btn_start);
        updateChecker = new UpdateChecker(this);

        detector = new JumpDetector(new JumpDetector.Listener() {
            @Override public void onJump(final JumpDetector.JumpEvent e, final JumpDetector.Stats s) {
                ui.post(new Runnable() { @Override public void run() {
                    renderer.jump(e, s); updateStats(s);
                } });
            }
            @Override public void onStats(final JumpDetector.Stats s) {
                ui.post(new Runnable() { @Override public void run() { updateStats(s); } });
            }
        });
        camera = new CameraEngine(this, new CameraEngine.FrameCallback() {
            @Override public void onFrame(byte[] gray, long timestampMs) {
                // process is synchronized, so reset and sensitivity changes from buttons wait for
                // the frame in progress.
                detector.process(gray, timestampMs);
            }
            @Override public void onError(final String msg) {
                ui.post(new Runnable() { @Override public void run() { statusView.setText("摄像头提示：" + msg); } });
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlay(); }
        });
        findViewById(R.id.btn_calibrate).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clears the background and tracks; the next frame becomes the new background.
                detector.reset();
                statusView.setText("已校准：请让人站在摄像头画面中，然后开始跳");
            }
        });
        findViewById(R.id.btn_sense_down).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                detector.changeSensitivity(-1);
                statusView.setText("灵敏度 " + detector.getSensitivityLevel() + "/5（调低可减少误触发）");
            }
        });
        findViewById(R.id.btn_sense_up).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                detector.changeSensitivity(1);
                statusView.setText("灵敏度 " + detector.getSensitivityLevel() + "/5（调高可识别小幅跳跃）");
            }
        });
        findViewById(R.id.btn_debug).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                debug = !debug;
                detector.setDebugEnabled(debug);
                // lastStats.debug is null if debug was off when it was built; debug data arrives
                // with later frames after setDebugEnabled.
                renderer.setDebug(debug, lastStats == null ? null : lastStats.debug);
                statusView.setText(debug ? "调试开启：绿框=人，黄框=起跳，右上为运动掩膜"
                        : "调试已关闭");
            }
        });
        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { updateChecker.check(); }
        });
        findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        statusView.setText("按遥控器确定键开始；1-5 人站在摄像头前，跳得越快烟花越多");
        // Posted so focus is requested once the view is attached, letting the remote's OK key
        // press start.
        startButton.post(new Runnable() { @Override public void run() { startButton.requestFocus(); } });
    }

    private void togglePlay() {
        if (playing) {
            playing = false;
            camera.stop();
            audio.pauseMusic();
            renderer.setIntensity(0f, 0);
            startButton.setText(R.string.btn_start);
            statusView.setText("已暂停");
            return;
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startPlay();
        }
    }

    private void startPlay() {
        // Reset before the camera starts, so the first new frame seeds a fresh background.
        detector.reset();
        renderer.startRendering();
        camera.start();
        audio.startMusic();
        playing = true;
        startButton.setText(R.string.btn_pause);
        statusView.setText("运行中：一人一只小兔，跳得越快烟花越密，人数越多越热闹");
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera permission was requested, so checking the first result is enough.
        if (requestCode == REQ_CAMERA && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startPlay();
        } else {
            statusView.setText("未获得摄像头权限：请在 设置 > 高级设置 > 应用 > 应用权限 中开启");
        }
    }

    private void updateStats(JumpDetector.Stats s) {
        lastStats = s;
        renderer.setIntensity(s.jumpsPerSecond, s.players);
        renderer.setPlayers(s.people);
        renderer.setDebug(debug, s.debug);
        statsView.setText(String.format("人数 %d/5   跳跃 %.1f 次/秒   累计 %d 次   烟花 %.1f 个/秒   灵敏度 %d/5",
                s.players, s.jumpsPerSecond, s.totalJumps, estimateFireworkRate(s), s.sensitivityLevel));
    }

    /**
     * Display-only estimate: 0.25 with no players; otherwise 15% more per extra player, capped at
     * 18. Three players at 2 jumps/s give 0.5 + 2 * 2.4 * 1.3 = 6.74.
     */
    private float estimateFireworkRate(JumpDetector.Stats s) {
        if (s.players <= 0) return 0.25f;
        float groupBoost = 1f + 0.15f * (s.players - 1);
        return Math.min(18f, 0.5f + s.jumpsPerSecond * 2.4f * groupBoost);
    }

    @Override protected void onResume() {
        super.onResume();
        // A game left by home or another app takes up the camera and music again.
        if (playing) { camera.start(); audio.startMusic(); }
        // The silent update check runs only on the first resume of this activity instance.
        if (!autoUpdateChecked) {
            autoUpdateChecked = true;
            updateChecker.checkSilently();
        }
    }

    @Override protected void onPause() {
        // The camera and music are held only while in front; playing stays set for onResume.
        if (playing) { camera.stop(); audio.pauseMusic(); }
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Stops the camera whether or not play was running.
        camera.stop();
        renderer.stopRendering();
        audio.release();
        super.onDestroy();
    }
}
