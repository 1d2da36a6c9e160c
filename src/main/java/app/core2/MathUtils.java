/*
 * Pure static helpers that clamp animation progress to [0, 1] and turn it into easing, grey shade
 * levels, radial offsets and scale factors for segments laid out clockwise from the top.
 * bearingDegrees converts a touch vector into that same angle convention, so segmentIndexAt can
 * map the angle back to a segment using the same proportional layout of values.
 */
package app.core2;

/** Math helpers for easing, shading, angles and segment hit-testing. */
public abstract class MathUtils {

  /**
   * A NaN fails both comparisons and reaches the isNaN check, so it maps to 0 rather than passing
   * through; -2 gives 0, 0.4 stays 0.4.
   */
  public static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : (Double.isNaN(v) ? 0 : v)); }
  /**
   * Quadratic ease-out: t = 0.5 gives 1 - 0.25 = 0.75.
   */
  public static double easeOut(double t) { t = clamp01(t); return 1.0 - (1.0 - t) * (1.0 - t); }
  public static float lerp(float a, float b, double t) { return a + (b - a) * (float) clamp01(t); }

  public static int shadeLevel(double share, double anim) {
    // Shading grows as anim runs ahead of share; for anim 1 and share 0.25, norm is 0.75 and the
    // level is round(255 - 0.75 * 159) = 136, ranging from 255 down to 96.
    double norm = clamp01(clamp01(anim) - clamp01(share));
    return (int) Math.round(255.0 - norm * (255.0 - 96.0));
  }
  public static double offsetX(double mid, double amount, double anim) {
    // Angle 0 points up, so at 90° with full anim the x offset is +amount.
    return amount * clamp01(anim) * Math.sin(Math.toRadians(mid));
  }
  public static double offsetY(double mid, double amount, double anim) {
    // Negated so that 0° yields a negative y, which is upward on the canvas.
    return -amount * clamp01(anim) * Math.cos(Math.toRadians(mid));
  }
  /**
   * A negative sweep counts as zero, so the midpoint never falls before start.
   */
  public static double midpoint(double start, double sweep) { return start + Math.max(0, sweep) / 2.0; }
  public static double highlightScale(int i, int h, double anim) {
    // Requiring i >= 0 keeps an index of -1 from ever matching a "none" value in h; the scale
    // rises to at most 1.16.
    return i >= 0 && i == h ? 1.0 + 0.16 * clamp01(anim) : 1.0;
  }
  public static double selectedScale(int i, int s, double anim) {
    return i >= 0 && i == s ? 1.0 + 0.03 * clamp01(anim) : 1.0;
  }
  /**
   * Returns 0 for null or empty input, and never less than 0, because m starts at 0.
   */
  public static double maxClamped(float[] v) {
    if (v == null) return 0;
    double m = 0;
    for (float x : v) { double d = clamp01(x); if (d > m) m = d; }
    return m;
  }

  /** Angle of (dx, dy) in degrees within [0, 360): 0 points up, increasing clockwise. */
  public static double bearingDegrees(double dx, double dy) {
    // atan2(dx, -dy) measures from straight up, clockwise: (0, -1) gives 0, (1, 0) gives 90, (-1,
    // 0) gives -90, which becomes 270.
    double canvasAngle = Math.toDegrees(Math.atan2(dx, -dy));
    if (canvasAngle < 0) canvasAngle += 360;
    return canvasAngle;
  }

  /** Index of the segment at {@code touchAngle}. A thin segment (under 8°)
   *  whose centre lies within 4° of the angle wins first; otherwise the
   *  segment whose span covers the angle; otherwise the segment with the
   *  nearest centre. Returns -1 when there are no positive values. */
  public static int segmentIndexAt(double touchAngle, double[] values) {
    if (values == null || values.length == 0) return -1;
    double total = 0;
    for (double v : values) total += Math.max(0, v);
    if (total <= 0) return -1;
    // Normalises any angle, so -30 becomes 330.
    double a = touchAngle % 360;
    if (a < 0) a += 360;
    double start = 0;
    int direct = -1;
    for (int i = 0; i < values.length; i++) {
      double sweep = (Math.max(0, values[i]) / total) * 360.0;
      // Spans are half-open, so an angle exactly on a boundary belongs to the later segment;
      // zero-width segments are skipped.
      if (sweep > 0 && a >= start && a < start + sweep) { direct = i; break; }
      start += sweep;
    }
    double startWalk = 0, nearCenterDeg = Double.MAX_VALUE;
    int nearCenterIdx = -1;
    for (int i = 0; i < values.length; i++) {
      double sweep = (Math.max(0, values[i]) / total) * 360.0;
      if (sweep > 0 && sweep < 8) {
        double mid = startWalk + sweep / 2;
        // Wrapped angular distance: a = 359 and mid = 1 give |(898 % 360) - 180| = 2, not 358.
        double diff = Math.abs(((a - mid + 540) % 360) - 180);
        if (diff <= 4 && diff < nearCenterDeg) { nearCenterDeg = diff; nearCenterIdx = i; }
      }
      startWalk += sweep;
    }
    if (nearCenterIdx >= 0) return nearCenterIdx;
    if (direct >= 0) return direct;
    // Fallback when no span covers the angle; every segment is considered, including zero-width
    // ones, whose centre is their start.
    double bestDiff = Double.MAX_VALUE; int idx = 0; start = 0;
    for (int i = 0; i < values.length; i++) {
      double sweep = (Math.max(0, values[i]) / total) * 360.0;
      double mid = start + sweep / 2;
      double diff = Math.abs(((a - mid + 540) % 360) - 180);
      if (diff < bestDiff) { bestDiff = diff; idx = i; }
      start += sweep;
    }
    return idx;
  }
}
