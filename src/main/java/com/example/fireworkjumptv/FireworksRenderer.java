/*
 * Animates fireworks in a custom View, keeping positions as fractions of the view's width and
 * height. A tick Runnable posted to the view every 16 ms advances the simulation by the elapsed
 * time and invalidates the view. onDraw then paints the particles, one rabbit per tracked player
 * and, in debug mode, the detector's boxes and mask. Rockets launch at the rate setIntensity
 * derives and burst into sparks near the top of their climb. jump adds a burst at the jumper and
 * plays the boom, so setAudio must come first.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 全屏烟花：夜空中升空炸开的烟花、一人一只小兔，以及调试叠加层。 */
public class FireworksRenderer extends View {
    /**
     * Opaque ARGB colours. They are picked by player id modulo 6, so a seventh id repeats the
     * first colour.
     */
    private static final int[] COLORS = {0xFFFF5252, 0xFFFFD740, 0xFF69F0AE, 0xFF40C4FF, 0xFFE040FB, 0xFFFFAB40};
    // Positions and speeds are in view widths and heights, per second.
    private static final float GRAVITY = 0.6f;
    /**
     * About 60 ticks a second.
     */
    private static final long FRAME_MS = 16;

    /**
     * life starts at 1 and falls by fade per second. Rockets keep fade 0, so they leave the list
     * only by bursting.
     */
    private static final class Particle {
        float x, y, vx, vy, life = 1f, fade;
        int color;
        boolean rocket;
    }

    private final List<Particle> particles = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private AudioEngine audio;
    /**
     * launchDebt carries the fractional launches owed between ticks.
     */
    private float launchRate, launchDebt;
    private boolean running;
    private long lastMs;
    /**
     * Starts empty so onDraw can loop before the first setPlayers.
     */
    private JumpDetector.PlayerBox[] players = new JumpDetector.PlayerBox[0];
    private JumpDetector.DebugInfo debugInfo;
    private Bitmap maskBitmap;
    private final RectF maskRect = new RectF();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = SystemClock.uptimeMillis();
            // Capping dt at 0.1 s stops a long stall from moving every particle far in one step.
            step(Math.min(0.1f, (now - lastMs) / 1000f));
            lastMs = now;
            invalidate();
            // Clearing running ends the chain, because the tick only reposts itself while the flag
            // is set.
            if (running) postDelayed(this, FRAME_MS);
        }
    };

    public FireworksRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudio(AudioEngine audio) { this.audio = audio; }

    /** Launches follow the rate that MainActivity shows as 烟花 x 个/秒. */
    public void setIntensity(float jumpsPerSecond, int players) {
        // Example: 1 jump/s with 2 players gives 0.5 + 2.4 × 1 × 1.15 = 3.26 launches/s, capped at
        // 18. With nobody present, a slow idle rate of 0.25 is used.
        launchRate = players <= 0 ? 0.25f : Math.min(18f, 0.5f + jumpsPerSecond * 2.4f * (1f + 0.15f * (players - 1)));
    }

    public void startRendering() {
        if (running) return;
        running = true;
        // Resetting lastMs keeps the time spent stopped out of the first step.
        lastMs = SystemClock.uptimeMillis();
        post(tick);
    }

    public void stopRendering() {
        running = false;
        removeCallbacks(tick);
    }

    public void jump(JumpDetector.JumpEvent e, JumpDetector.Stats s) {
        float power = Math.min(1f, e.strength / 20f);
        // Strength 10 gives power 0.5, so one player gets 40 + 30 + 10 = 80 sparks at speed 0.325.
        burst(e.nx, e.ny, 40 + (int) (60 * power) + 10 * s.players, 0.2f + 0.25f * power, COLORS[e.playerId % COLORS.length]);
        audio.playBoom(power);
    }

    public void setPlayers(JumpDetector.PlayerBox[] people) { players = people; }

    public void setDebug(boolean on, JumpDetector.DebugInfo info) {
        debugInfo = on ? info : null;
        if (debugInfo == null) return;
        int[] px = new int[info.mask.length];
        // Foreground mask cells become white and the others translucent black.
        for (int i = 0; i < px.length; i++) px[i] = info.mask[i] != 0 ? Color.WHITE : 0xA0000000;
        // The bitmap is created once, with the first mask's size; later masks must match it
        // because setPixels writes maskW x maskH pixels.
        if (maskBitmap == null) maskBitmap = Bitmap.createBitmap(info.maskW, info.maskH, Bitmap.Config.ARGB_8888);
        maskBitmap.setPixels(px, 0, info.maskW, 0, 0, info.maskW, info.maskH);
    }

    private void step(float dt) {
        // Example: at 3.26 launches/s and dt 0.016, each tick adds 0.052, so a rocket leaves about
        // every 19 ticks and the remainder carries over.
        for (launchDebt += launchRate * dt; launchDebt >= 1; launchDebt--) {
            Particle p = new Particle();
            // Rockets start on the bottom edge, within the middle 80% of the width.
            p.x = 0.1f + 0.8f * random.nextFloat(); p.y = 1f;
            // y grows downward, so vy of -0.9..-1.2 means rising 0.9 to 1.2 view heights per
            // second.
            p.vx = 0.1f * (random.nextFloat() - 0.5f); p.vy = -0.9f - 0.3f * random.nextFloat();
            p.color = COLORS[random.nextInt(COLORS.length)]; p.rocket = true;
            particles.add(p);
        }
        // Walking backwards keeps removal by index valid. burst appends past i, so new sparks are
        // first moved on the next tick.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            // Position moves with the old velocity before gravity updates it.
            p.x += p.vx * dt; p.y += p.vy * dt; p.vy += GRAVITY * dt;
            p.life -= p.fade * dt;
            // A rocket bursts near the top of its climb; sparks go when faded out.
            if (p.rocket && p.vy > -0.1f) { particles.remove(i); burst(p.x, p.y, 50, 0.25f, p.color); }
            else if (p.life <= 0) particles.remove(i);
        }
    }

    private void burst(float x, float y, int count, float speed, int color) {
        // Scaling vx by height/width makes bursts round in pixels; on 1920x1080 the factor is
        // 0.5625. Math.max avoids dividing by zero before layout.
        float aspect = getHeight() / (float) Math.max(1, getWidth());
        for (int i = 0; i < count; i++) {
            Particle p = new Particle();
            double a = 2 * Math.PI * random.nextFloat();
            // Each spark gets 30% to 100% of the given speed.
            float v = speed * (0.3f + 0.7f * random.nextFloat());
            p.x = x; p.y = y; p.vx = (float) Math.cos(a) * v * aspect; p.vy = (float) Math.sin(a) * v;
            p.fade = 0.6f + 0.4f * random.nextFloat(); p.color = color;
            particles.add(p);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        canvas.drawColor(0xFF070B1E);
        paint.setStyle(Paint.Style.FILL);
        for (Particle p : particles) {
            paint.setColor(p.color);
            // Alpha follows the remaining life, so sparks fade out before they are removed.
            paint.setAlpha((int) (255 * Math.max(0f, p.life)));
            canvas.drawCircle(p.x * w, p.y * h, p.rocket ? 5 : 3, paint);
        }
        // On a 1080-pixel-tall view, r is 45 px.
        float r = h / 24f;
        for (JumpDetector.PlayerBox b : players) {
            // Feet on the ground line, lifted while that person is in the air.
            float x = b.cx * w, y = h * (b.inAir ? 0.68f : 0.8f);
            paint.setColor(COLORS[b.id % COLORS.length]);
            // Drawn bottom up in one colour: the body oval, then the head, then the two ears.
            canvas.drawOval(x - r, y - 1.6f * r, x + r, y, paint);
            canvas.drawCircle(x, y - 2.1f * r, 0.7f * r, paint);
            canvas.drawOval(x - 0.6f * r, y - 4.2f * r, x - 0.2f * r, y - 2.4f * r, paint);
            canvas.drawOval(x + 0.2f * r, y - 4.2f * r, x + 0.6f * r, y - 2.4f * r, paint);
        }
        if (debugInfo == null) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        for (JumpDetector.PlayerBox b : debugInfo.boxes) {
            // Yellow marks a box whose person is in the air, green one on the ground.
            paint.setColor(b.inAir ? Color.YELLOW : Color.GREEN);
            canvas.drawRect(b.x1 * w, b.y1 * h, b.x2 * w, b.y2 * h, paint);
        }
        // The mask sits in the top-right corner, below the stats and status lines.
        float mw = w / 5f;
        // The box is a fifth of the width, 16:9 in shape and 8 px from the right edge.
        maskRect.set(w - mw - 8, h * 0.15f, w - 8, h * 0.15f + mw * 9 / 16);
        // maskBitmap exists here, because setDebug creates it whenever it sets debugInfo.
        canvas.drawBitmap(maskBitmap, null, maskRect, null);
    }
}
