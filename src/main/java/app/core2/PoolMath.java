/*
 * Static helpers for tick-driven animation and gating: a count scaler, a smoothstep progress
 * curve, a cosine offset over a 10-tick cycle, and a 50-tick schedule whose last 10 ticks form the
 * blink window that cyclePosition and blinkState both read.
 */
package app.core2;

public abstract class PoolMath {
    private static final int CYCLE_TICKS = 10;

    public static int scaleCount(int count) {
        if (count <= 0) {
            return 0;
        }
        // Rounds to the nearest integer: 30 gives 29, and 1 gives 0.97, which rounds to 1.
        return Math.round(count * 0.966666639f);
    }

    public static float progressRatio(long current, int total) {
        if (total <= 0) {
            return 1f;
        }
        if (current <= 0) {
            return 0f;
        }
        if (current >= total) {
            return 1f;
        }
        // Only 0 < current < total reaches here, so linear lies strictly between 0 and 1; for
        // example, 1 of 4 gives 0.25, which eases to 0.15625.
        float linear = (float) current / (float) total;
        // Smoothstep easing.
        return linear * linear * (3f - 2f * linear);
    }

    public static float cosineEase(int tick, int distance) {
        if (distance <= 0) {
            return 0f;
        }
        int cycle = Math.max(1, CYCLE_TICKS);
        int local = Math.floorMod(tick, cycle);
        // curve rises from 0 at local 0 to 1 at local 5 and falls back; distance 44 at tick 5
        // yields -(44*2/88*1) = -1.
        double curve = 0.5d - Math.cos((double) local / cycle * (Math.PI * 2d)) * 0.5d;
        return -(float) (distance * 2f / 88f * curve);
    }

    public static int cyclePosition(int tick) {
        if (tick < 0) {
            return 0;
        }
        if (inBlinkWindow(tick)) {
            return (tick - 40) % CYCLE_TICKS;
        }
        return tick % CYCLE_TICKS;
    }

    public static String blinkState(int tick) {
        return inBlinkWindow(tick) ? "blink" : "idle";
    }

    public static boolean inBlinkWindow(int tick) {
        if (tick < 0) {
            return false;
        }
        // Negative ticks return earlier, so phase is 0..49; tick 93 gives phase 43, which is
        // inside the window.
        int phase = tick % 50;
        return phase >= 40 && phase < 50;
    }

    public static boolean isAllowedAndNotBlocked(boolean gameplayAllowed, boolean requested, boolean terminalBlocked) {
        return gameplayAllowed && requested && !terminalBlocked;
    }

    // The first flag is ignored; only the second decides.
    public static boolean secondFlag(boolean first, boolean second) {
        return second;
    }

    public static int idlePosition() {
        return 0;
    }

    public static String idleState() {
        return "idle";
    }

    public static boolean bothFlags(boolean first, boolean second) {
        return first && second;
    }
}
