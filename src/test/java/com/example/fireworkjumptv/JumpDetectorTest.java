/*
 * Plain JUnit tests feed JumpDetector 160x90 grids at 66 ms steps. The listener counts jumps and
 * keeps the last Stats it received. The tests cover jump counting and the 3 s rate window,
 * dropping wrong-sized frames, learning the background from the first valid frame, the five-person
 * limit, and clamping sensitivity.
 */
package com.example.fireworkjumptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

public class JumpDetectorTest {
    private JumpDetector.Stats last;
    private int jumps;
    /**
     * frames adds 66 before each call, so timestamps rise strictly from 1066.
     */
    private long now = 1000;
    private final JumpDetector detector = new JumpDetector(new JumpDetector.Listener() {
        @Override public void onJump(JumpDetector.JumpEvent e, JumpDetector.Stats s) { jumps++; }
        @Override public void onStats(JumpDetector.Stats s) { last = s; }
    });

    /** A 160x90 grey room with a bright 12x30 figure per x and lift pair, feet on row 80. */
    private static byte[] grid(int... xAndLift) {
        byte[] g = new byte[160 * 90];
        Arrays.fill(g, (byte) 90);
        for (int i = 0; i < xAndLift.length; i += 2) {
            // The figure fills rows 50 - lift to 79 - lift, so lift 10 raises it to rows 40..69.
            for (int y = 50 - xAndLift[i + 1]; y < 80 - xAndLift[i + 1]; y++) Arrays.fill(g, y * 160 + xAndLift[i], y * 160 + xAndLift[i] + 12, (byte) 230);
        }
        return g;
    }

    private void frames(int count, byte[] frame) {
        for (int i = 0; i < count; i++) detector.process(frame, now += 66);
    }

    @Test public void countsOneJumpPerAirTimeNoneForAShortLiftAndRatesTheLastThreeSeconds() {
        // An empty room first, so it becomes the learned background.
        frames(1, grid());
        frames(5, grid(70, 0));
        // Eight raised frames, about 528 ms in the air, count as one jump. The single raised frame
        // at 477, about 66 ms, does not.
        frames(8, grid(70, 10));
        frames(5, grid(70, 0));
        assertEquals(1, jumps);
        // One jump in a 3 s window gives 1/3 jumps per second.
        assertEquals(1 / 3f, last.jumpsPerSecond, 1e-4);
        frames(1, grid(70, 10));
        frames(5, grid(70, 0));
        assertEquals(1, last.totalJumps);
        // The jump leaves the 3 s rate window.
        frames(40, grid(70, 0));
        assertEquals(0f, last.jumpsPerSecond, 0f);
    }

    @Test public void dropsWrongSizesAndLearnsTheBackgroundFromTheFirstFrame() {
        frames(1, new byte[100]);
        // The first valid frame, figure included, becomes the background, so that figure is never
        // counted.
        frames(1, grid(70, 0));
        assertNull(last);
        frames(3, grid(70, 0));
        assertEquals(0, last.players);
        // Only the figure at column 20 differs from the background.
        frames(3, grid(70, 0, 20, 0));
        assertEquals(1, last.players);
    }

    @Test public void tracksAtMostFivePeople() {
        frames(1, grid());
        // Six figures stand in the room; only five are tracked.
        frames(3, grid(4, 0, 30, 0, 56, 0, 82, 0, 108, 0, 134, 0));
        assertEquals(5, last.players);
    }

    @Test public void sensitivityStaysWithinOneToFiveAndSetsTheThreshold() {
        // A change of 9 clamps to level 5, and -3 clamps to level 1; these tests show thresholds
        // of 14 and 30 for those levels.
        detector.changeSensitivity(9);
        frames(2, grid());
        assertEquals(5, last.sensitivityLevel);
        assertEquals(14, last.threshold);
        detector.setSensitivityLevel(-3);
        frames(3, grid());
        assertEquals(1, last.sensitivityLevel);
        assertEquals(30, last.threshold);
    }
}
