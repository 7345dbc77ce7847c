/*
 * Builds two sound clips in memory when constructed and wraps each in a static AudioTrack: an
 * eight-note tune that loops without end, each note fading as it plays, and a half-second burst of
 * fading noise. startMusic and pauseMusic drive the tune, and playBoom replays the noise from its
 * start. release frees both tracks.
 */
package com.example.fireworkjumptv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import java.util.Random;

/** 代码合成的声音：循环的欢快背景音乐和烟花爆炸声，不用任何声音文件。 */
public class AudioEngine {
    private static final int RATE = 22050;
    // C major arpeggio, a quarter of a second per note.
    private static final float[] NOTES = {523.25f, 659.25f, 783.99f, 1046.5f, 783.99f, 659.25f, 587.33f, 783.99f};

    private final AudioTrack music, boom;

    public AudioEngine(Context context) {
        // At 22050 Hz this is 5512 samples per note, so the whole tune is 8 × 5512 = 44096
        // samples, about two seconds.
        int noteLen = RATE / 4;
        short[] tune = new short[noteLen * NOTES.length];
        for (int i = 0; i < tune.length; i++) {
            // t restarts at zero for each note, so every note starts at full amplitude 5000 and
            // has decayed to exp(-1.5) ≈ 0.22 of it by its end.
            float t = (i % noteLen) / (float) RATE;
            tune[i] = (short) (5000 * Math.sin(2 * Math.PI * NOTES[i / noteLen] * t) * Math.exp(-t * 6));
        }
        short[] noise = new short[RATE / 2];
        // A fixed seed gives the same noise sequence, and so the same boom, on every run.
        Random random = new Random(7);
        for (int i = 0; i < noise.length; i++) {
            float t = i / (float) RATE;
            // The envelope falls to exp(-4.5) ≈ 0.011 by the end of the half second.
            noise[i] = (short) (20000 * (random.nextFloat() * 2 - 1) * Math.exp(-t * 9));
        }
        music = track(tune);
        // Loops the whole clip; a loop count of -1 repeats it without end.
        music.setLoopPoints(0, tune.length, -1);
        boom = track(noise);
    }

    /** A static track of 16-bit mono PCM, handed over as little-endian bytes. */
    private static AudioTrack track(short[] pcm) {
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            // Low byte first, then high byte: the little-endian order that ENCODING_PCM_16BIT
            // expects.
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bytes.length, AudioTrack.MODE_STATIC);
        // A MODE_STATIC track must receive its whole buffer before play.
        t.write(bytes, 0, bytes.length);
        return t;
    }

    public void startMusic() { music.play(); }

    public void pauseMusic() { music.pause(); }

    /** Restarts the boom from its beginning, cutting the last one; strength 0..1 sets its loudness. */
    public void playBoom(float strength) {
        // Stopping and then reloading the static data rewinds playback to sample zero, so a second
        // boom restarts the clip rather than continuing it.
        boom.stop();
        boom.reloadStaticData();
        // Clamped to 0.2..1, so strength 0.05 still plays at 0.2 and strength 3 plays at 1.
        boom.setVolume(Math.max(0.2f, Math.min(1f, strength)));
        boom.play();
    }

    public void release() {
        music.release();
        boom.release();
    }
}
