/*
 * Detects jumps by up to five people in fixed 160x90 grayscale frames, without a camera library.
 * Each process call runs one pipeline: it nudges a slow background model, builds a thresholded and
 * denoised difference mask, turns 8-connected blobs into detections, and merges nearby blobs. It
 * then matches detections to tracks, and each track runs a standing/in-air state machine based on
 * how far it rises above a learned ground line. The mask buffers, label and stack arrays and the
 * track list are reused across frames, and every public method shares the object lock. Jump events
 * and throttled stats go to the listener on the thread that called process.
 */
package com.example.fireworkjumptv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * 多人跳跃检测核心（纯 Java，无 OpenCV）：
 * 1. 低分辨率灰度帧 → 慢速背景模型差分
 * 2. 形态过滤 + 8 连通域，得到多个人体候选质心
 * 3. 最近邻多目标跟踪，给每条轨迹维护地面基线
 * 4. 相对地面基线的抬升（起跳→腾空→落地）识别一次跳跃
 * 5. 统计跳跃率、检测区域等，并通知回调
 */
public class JumpDetector {

    // 固定处理分辨率（保持 16:9）
    private static final int W = 160;
    private static final int H = 90;
    /**
     * Pixel count of one frame; process drops any frame whose length differs.
     */
    private static final int N = W * H;

    /**
     * Squared distances in processing pixels, so comparisons need no square root; a detection can
     * join a track only if it is closer than 34 px to the track's smoothed centroid.
     */
    private static final float ASSOC_DIST_SQ = 34f * 34f;
    private static final float MERGE_DIST_SQ = 24f * 24f;
    private static final long TRACK_TIMEOUT_MS = 700;
    /**
     * Minimum time from one landing (or from track creation) to the next takeoff.
     */
    private static final long MIN_JUMP_GAP_MS = 240;
    /**
     * A counted jump needs an air time of at least MIN_AIR_MS, and landing is forced after
     * MAX_AIR_MS.
     */
    private static final long MIN_AIR_MS = 140;
    private static final long MAX_AIR_MS = 1600;
    /**
     * Rolling window for the jump rate: 6 landings in the last 3000 ms give 6 * 1000 / 3000 = 2.0
     * jumps per second.
     */
    private static final long RATE_WINDOW_MS = 3000;
    /**
     * Blobs outside this pixel-area range are discarded; a track may take off only when its
     * current blob has at least MIN_JUMP_AREA pixels.
     */
    private static final int MIN_COMPONENT_AREA = 10;
    private static final int MAX_COMPONENT_AREA = 5000;
    private static final int MIN_JUMP_AREA = 14;

    /** 跳跃事件回调（由调用方切回 UI 线程后再操作） */
    public interface Listener {
        /**
         * For each frame, onJump is called once per counted jump, all with the same stats
         * snapshot, and before any onStats for that frame.
         */
        void onJump(JumpEvent event, Stats stats);
        void onStats(Stats stats);
    }

    public static final class JumpEvent {
        public final int playerId;
        public final float strength;   // 峰值抬升高度（像素），用于驱动炸点能量
        public final float nx, ny;     // 归一化画面坐标
        JumpEvent(int playerId, float strength, float nx, float ny) {
            this.playerId = playerId; this.strength = strength; this.nx = nx; this.ny = ny;
        }
    }

    /**
     * Coordinates are divided by W and H; x2 and y2 come from inclusive pixel indices, so they
     * reach at most 159/160 and 89/90.
     */
    public static final class PlayerBox {
        public final int id;
        public final float cx, cy, x1, y1, x2, y2;
        public final boolean inAir;
        /**
         * Counts only the jumps still inside the rate window, not the lifetime total.
         */
        public final int jumps;

        PlayerBox(int id, float cx, float cy, float x1, float y1, float x2, float y2, boolean inAir, int jumps) {
            this.id = id; this.cx = cx; this.cy = cy;
            this.x1 = x1; this.y1 = y1; this.x2 = x2; this.y2 = y2;
            this.inAir = inAir; this.jumps = jumps;
        }
    }

    /**
     * The mask is a copy of the filtered mask, row-major with values 0 or 1; boxes is the same
     * array as Stats.people.
     */
    public static final class DebugInfo {
        public final int maskW = W, maskH = H;
        public final byte[] mask;
        public final PlayerBox[] boxes;

        DebugInfo(PlayerBox[] boxes, byte[] mask) {
            this.boxes = boxes; this.mask = mask;
        }
    }

    public static final class Stats {
        public final int players;
        public final float jumpsPerSecond;
        public final int totalJumps;
        public final int sensitivityLevel;
        public final int threshold;
        public final PlayerBox[] people;
        public final DebugInfo debug;

        Stats(int players, float rate, int total, int levelValue, int thresholdValue, PlayerBox[] people, DebugInfo debug) {
            this.players = players; this.jumpsPerSecond = rate; this.totalJumps = total;
            this.sensitivityLevel = levelValue; this.threshold = thresholdValue;
            this.people = people; this.debug = debug;
        }
    }

    /**
     * A blob in processing-pixel coordinates with inclusive bounds and a mean-position centroid.
     */
    private static final class Detection {
        float cx, cy;
        int minX, minY, maxX, maxY, area;
        Detection(float cx, float cy, int minX, int minY, int maxX, int maxY, int area) {
            this.cx = cx; this.cy = cy; this.minX = minX; this.minY = minY;
            this.maxX = maxX; this.maxY = maxY; this.area = area;
        }
        /**
         * merge works on copies so that absorbing never changes the detections returned by
         * findComponents.
         */
        Detection copy() { return new Detection(cx, cy, minX, minY, maxX, maxY, area); }
        /**
         * Area-weighted merge: area 10 at cx 20 absorbing area 30 at cx 40 gives cx (200+1200)/40
         * = 35 and area 40, and the bounds become their union; areas are at least
         * MIN_COMPONENT_AREA, so total is never zero.
         */
        void absorb(Detection f) {
            int total = area + f.area;
            cx = (cx * area + f.cx * f.area) / total;
            cy = (cy * area + f.cy * f.area) / total;
            minX = Math.min(minX, f.minX); minY = Math.min(minY, f.minY);
            maxX = Math.max(maxX, f.maxX); maxY = Math.max(maxY, f.maxY);
            area = total;
        }
    }

    private static final class Track {
        int id;
        float x, y;          // 平滑后的质心（跟踪点）
        float groundY;       // 学习到的站立基线（屏幕 y 向下）
        boolean inAir;
        float peakDy;
        /**
         * airStart is when the current rise began; lastJumpAt is the last landing (or creation
         * minus the gap); lastSeen is the last matched frame and is used for pruning.
         */
        long airStart, lastJumpAt, lastSeen;
        /**
         * Cleared at the start of each associate call, so a track takes at most one detection per
         * frame.
         */
        boolean matched;
        /**
         * Landing times in ascending order; buildStats trims them from the head.
         */
        final LinkedList<Long> jumpTimes = new LinkedList<>();
        int area;
        // 最近一次检测的外接框
        int minX, minY, maxX, maxY;
    }

    private final Listener listener;
    /**
     * Null until the first frame after construction or reset, which only seeds it.
     */
    private byte[] background;
    /**
     * mask and filtered are swapped after filtering, so mask always holds the current filtered
     * result that findComponents and the debug copy read.
     */
    private byte[] mask = new byte[N];
    private byte[] filtered = new byte[N];
    /**
     * Each pixel is labelled when pushed and so is pushed at most once; a stack of N entries
     * cannot overflow.
     */
    private final int[] labels = new int[N];
    private final int[] stack = new int[N];
    private final List<Track> tracks = new ArrayList<>();
    private int nextId = 1;
    private int totalJumps;
    /**
     * 22 is the value the sensitivity formula gives for the default level 3.
     */
    private int threshold = 22;
    private int sensitivityLevel = 3;
    private long lastStatsMs;
    private boolean debugEnabled;

    public JumpDetector(Listener listener) {
        this.listener = listener;
    }

    /** 处理一帧灰度图。 */
    public synchronized void process(byte[] gray, long nowMs) {
        if (gray == null || gray.length != N) return;
        // The first frame becomes the background as-is; detection starts with the next frame.
        if (background == null) { background = gray.clone(); return; }

        updateBackground(gray);
        buildMask(gray);
        List<Detection> dets = findComponents();
        dets = merge(dets);
        // Pruning before association stops a stale track from capturing a new detection and frees
        // slots under the five-track cap.
        pruneTracks(nowMs);
        List<JumpEvent> jumps = associate(dets, nowMs);
        pruneTracks(nowMs);
        // Built after association, so the totals and boxes already include this frame's jumps.
        Stats stats = buildStats(nowMs);
        if (!jumps.isEmpty() && listener != null) {
            for (JumpEvent j : jumps) listener.onJump(j, stats);
        }
        // onStats is throttled to one call per 180 ms of frame timestamps, while onJump is sent
        // every time.
        if (listener != null && (nowMs - lastStatsMs) >= 180) {
            listener.onStats(stats);
            lastStatsMs = nowMs;
        }
    }

    /** 慢速更新背景：仅在像素接近当前背景时吸收新值，运动目标不被吃进模型。 */
    private void updateBackground(byte[] gray) {
        // Differences of 45 or more count as a moving object and leave the background alone;
        // smaller ones move it 4% toward the frame, rounded. Example: bg 100, cur 120, 20 * 0.04 =
        // 0.8 rounds to 1, giving 101; any |d| of 12 or less rounds to 0 and changes nothing.
        for (int i = 0; i < N; i++) {
            int bg = background[i] & 0xFF;
            int cur = gray[i] & 0xFF;
            int d = cur - bg;
            if (Math.abs(d) < 45) {
                bg += Math.round(d * 0.04f);
                background[i] = (byte) bg;
            }
        }
    }

    /** 差分 + 形态过滤（3x3 邻域至少3个前景才算有效，去噪点）。 */
    private void buildMask(byte[] gray) {
        for (int i = 0; i < N; i++) {
            int v = gray[i] & 0xFF;
            int bg = background[i] & 0xFF;
            mask[i] = (byte) (Math.abs(v - bg) > threshold ? 1 : 0);
        }
        // The loop skips the one-pixel border, so filtered, which holds an older mask after the
        // swap, must be cleared or stale border pixels would remain.
        Arrays.fill(filtered, (byte) 0);
        for (int y = 1; y < H - 1; y++) {
            int row = y * W;
            for (int x = 1; x < W - 1; x++) {
                int idx = row + x;
                if (mask[idx] == 0) continue;
                // Mask values are 0 or 1, so the sum is the number of foreground neighbours.
                int n = mask[idx - W - 1] + mask[idx - W] + mask[idx - W + 1]
                        + mask[idx - 1] + mask[idx + 1]
                        + mask[idx + W - 1] + mask[idx + W] + mask[idx + W + 1];
                if (n >= 3) filtered[idx] = 1;
            }
        }
        byte[] t = mask; mask = filtered; filtered = t;
    }

    /**
     * Iterative 8-connected flood fill with an explicit stack. Blobs outside the area limits are
     * still labelled, so their pixels are consumed, but they produce no detection.
     */
    private List<Detection> findComponents() {
        Arrays.fill(labels, 0);
        List<Detection> out = new ArrayList<>();
        int comp = 0;
        for (int start = 0; start < N; start++) {
            if (mask[start] == 0 || labels[start] != 0) continue;
            comp++;
            int sp = 0;
            stack[sp++] = start;
            labels[start] = comp;
            // Bounds start inverted, so the first pixel sets them.
            long sx = 0, sy = 0; int area = 0, minX = W, maxX = 0, minY = H, maxY = 0;
            while (sp > 0) {
                int idx = stack[--sp];
                int x = idx % W, y = idx / W;
                area++; sx += x; sy += y;
                if (x < minX) minX = x; if (x > maxX) maxX = x;
                if (y < minY) minY = y; if (y > maxY) maxY = y;
                for (int dyy = -1; dyy <= 1; dyy++) {
                    int ny = y + dyy; if (ny < 0 || ny >= H) continue;
                    for (int dxx = -1; dxx <= 1; dxx++) {
                        int nx = x + dxx; if (nx < 0 || nx >= W) continue;
                        int ni = ny * W + nx;
                        if (mask[ni] == 1 && labels[ni] == 0) {
                            labels[ni] = comp; stack[sp++] = ni;
                        }
                    }
                }
            }
            if (area >= MIN_COMPONENT_AREA && area <= MAX_COMPONENT_AREA) {
                out.add(new Detection(sx / (float) area, sy / (float) area, minX, minY, maxX, maxY, area));
            }
        }
        return out;
    }

    /** 合并重叠/相邻的候选（同一人体被拆成两块时合并）。 */
    private List<Detection> merge(List<Detection> dets) {
        List<Detection> out = new ArrayList<>();
        for (Detection d : dets) {
            Detection mergeTo = null;
            float best = Float.MAX_VALUE;
            for (Detection o : out) {
                // The vertical gap is weighted by 1.4, so pieces stacked on top of each other must
                // be closer than pieces side by side.
                float dx = o.cx - d.cx, dy = (o.cy - d.cy) * 1.4f;
                float dist2 = dx * dx + dy * dy;
                // Vertical-extent overlap divided by the smaller height (at least 1) must exceed
                // 0.25: heights 20 and 10 with overlap 4 give 0.4, so they merge. The single pass
                // picks the closest qualifying target and does not re-check earlier outputs after
                // a merge moves them.
                float overlap = Math.max(0, Math.min(o.maxY, d.maxY) - Math.max(o.minY, d.minY));
                float minH = Math.min(Math.max(1, o.maxY - o.minY), Math.max(1, d.maxY - d.minY));
                if (dist2 < MERGE_DIST_SQ && overlap / minH > 0.25f && dist2 < best) {
                    mergeTo = o; best = dist2;
                }
            }
            if (mergeTo == null) out.add(d.copy());
            else mergeTo.absorb(d);
        }
        return out;
    }

    /** 最近邻关联：为每个候选找最近的未匹配轨迹。 */
    private List<JumpEvent> associate(List<Detection> dets, long now) {
        List<JumpEvent> jumps = new ArrayList<>();
        for (Track t : tracks) t.matched = false;

        for (Detection d : dets) {
            // bestD starts at the limit, so only tracks strictly closer than 34 px qualify.
            // Matching is greedy in detection order, so an earlier detection can claim a track
            // that a later one was closer to.
            Track best = null; float bestD = ASSOC_DIST_SQ;
            for (Track t : tracks) {
                if (t.matched) continue;
                float dx = t.x - d.cx, dy = t.y - d.cy;
                float dist = dx * dx + dy * dy;
                if (dist < bestD) { bestD = dist; best = t; }
            }
            if (best != null) {
                best.matched = true;
                updateTrack(best, d, now, jumps);
                continue;
            }
            if (tracks.size() >= 5) continue; // 仅追踪最多5人
            Track t = new Track();
            t.id = nextId++;
            t.x = d.cx;
            t.y = d.cy;
            t.groundY = d.cy;
            t.area = d.area;
            t.lastSeen = now;
            t.matched = true;
            // Backdating by the gap lets a new track take off straight away.
            t.lastJumpAt = now - MIN_JUMP_GAP_MS;
            tracks.add(t);
            // With groundY equal to the first centroid, dy is about zero here, so this call mainly
            // records the bounds and lastSeen.
            updateTrack(t, d, now, jumps);
        }
        return jumps;
    }

    /** 更新单个轨迹：地面基线学习 + 起跳/落地检测。 */
    private void updateTrack(Track t, Detection d, long now, List<JumpEvent> out) {
        t.x += (d.cx - t.x) * 0.5f;   // 平滑
        // Vertical smoothing is stronger than horizontal so rises show up quickly: y 50 with
        // detection 40 gives 42.
        t.y += (d.cy - t.y) * 0.8f;
        t.area = d.area;
        t.minX = d.minX; t.minY = d.minY; t.maxX = d.maxX; t.maxY = d.maxY;
        t.lastSeen = now;

        float dy = t.groundY - t.y; // 正值=离开地面高了
        if (!t.inAir) {
            // 平地上跟随基线
            if (Math.abs(dy) < 6) t.groundY += (t.y - t.groundY) * 0.08f;

            // 合法起跳：站着且明显离开地面 → 进入腾空
            if (dy > 5 && (now - t.lastJumpAt) >= MIN_JUMP_GAP_MS && d.area >= MIN_JUMP_AREA) {
                // Takeoff needs a rise of more than 5 px, the gap since the last landing, and a
                // blob large enough to be a body.
                t.inAir = true; t.airStart = now; t.peakDy = dy;
            }
        } else {
            if (dy > t.peakDy) t.peakDy = dy;
            long air = now - t.airStart;
            // Landing occurs once the height drops below 4 px, or is forced after 1600 ms; only an
            // air time of at least 140 ms counts as a jump.
            boolean landed = dy < 4 || air > MAX_AIR_MS;
            if (landed) {
                // 峰值高度 >= 5px 才视为一次起跳，过滤抖动；整个腾空时间只计 1 次
                if (air >= MIN_AIR_MS && t.peakDy >= 5) {
                    t.jumpTimes.add(now);
                    totalJumps++;
                    out.add(new JumpEvent(t.id, t.peakDy, t.x / W, t.y / H));
                }
                t.inAir = false;
                // Set on every landing, counted or not, so the gap also applies after a rejected
                // air phase.
                t.lastJumpAt = now;
                t.groundY += (t.y - t.groundY) * 0.35f; // 落地重新对准基线
            }
        }
    }

    /**
     * Walks backwards so removing an index does not skip the next track.
     */
    private void pruneTracks(long now) {
        for (int i = tracks.size() - 1; i >= 0; i--) {
            if (now - tracks.get(i).lastSeen > TRACK_TIMEOUT_MS) tracks.remove(i);
        }
    }

    /**
     * Trims old landing times, then sums each track's rate: players with 3 and 6 jumps in the
     * window give 1.0 + 2.0 = 3.0 per second. The mask is cloned so later frames do not overwrite
     * what the listener receives.
     */
    private Stats buildStats(long now) {
        float rate = 0f;
        List<PlayerBox> boxes = new ArrayList<>();
        for (Track t : tracks) {
            while (!t.jumpTimes.isEmpty() && now - t.jumpTimes.getFirst() > RATE_WINDOW_MS) {
                t.jumpTimes.removeFirst();
            }
            rate += t.jumpTimes.size() * 1000f / RATE_WINDOW_MS;
            boxes.add(new PlayerBox(t.id, t.x / W, t.y / H, t.minX / (float) W, t.minY / (float) H,
                    t.maxX / (float) W, t.maxY / (float) H, t.inAir, t.jumpTimes.size()));
        }
        PlayerBox[] people = boxes.toArray(new PlayerBox[0]);
        DebugInfo debug = debugEnabled ? new DebugInfo(people, mask.clone()) : null;
        return new Stats(tracks.size(), rate, totalJumps, sensitivityLevel, threshold, people, debug);
    }

    /** 重置背景与跟踪。 */
    public synchronized void reset() {
        // nextId, sensitivity, the debug flag and lastStatsMs are kept; the next frame becomes the
        // new background.
        background = null;
        tracks.clear();
        totalJumps = 0;
    }

    /**
     * Levels 1 to 5 give thresholds 30, 26, 22, 18 and 14, four per step.
     */
    public synchronized void setSensitivityLevel(int level) {
        sensitivityLevel = Math.max(1, Math.min(5, level));
        // 1-5：越高阈值越低，对小幅人像移动越敏感。
        threshold = 22 + (3 - sensitivityLevel) * 4;
        threshold = Math.max(10, Math.min(44, threshold));
    }

    public synchronized void changeSensitivity(int delta) {
        // Goes through the setter's clamp, so repeated presses stop at 1 or 5.
        setSensitivityLevel(sensitivityLevel + delta);
    }

    public synchronized int getSensitivityLevel() { return sensitivityLevel; }

    public synchronized void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }
}
