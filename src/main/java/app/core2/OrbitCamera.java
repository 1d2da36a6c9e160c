/*
 * Projects 3D pool positions to screen coordinates through a camera that orbits a target point,
 * and fits that camera so the whole pool fits on screen. The public fields are the shared state:
 * rotate, zoom and frame change them, and project reads them for every point. frame works by
 * changing yaw temporarily and calling project, so the projection always reflects whatever field
 * values are current at the time of the call.
 */
package app.core2;

import app.core2.GraphLayout.LayoutNode;
import app.core2.GraphLayout.LayoutResult;

import java.util.Locale;

public final class OrbitCamera {
    /**
     * Yaw and pitch are angles in radians, because project passes them straight to Math.cos and
     * Math.sin and describe converts them to degrees.
     */
    public double        yaw      = -0.35;
    public double        pitch    =  0.20;
    public double        distance = 1020;
    /**
     * Pan values are screen-pixel offsets, added after scaling in project.
     */
    public double        panX     = 0;
    public double        panY     = 0;
    public double        targetX  = 0;
    public double        targetY  = 0;
    public double        targetZ  = 0;
    /**
     * Scales only the vertical offset from the target, so values above 1 stretch the pool
     * vertically.
     */
    public double        yScale   = 1;

    // 把整池包进视口：按屏幕投影的包围盒（宽高各留 0.88）拟合相机距离与 yScale。
    public void frame(LayoutResult p, double width, double height) {
        if (p == null || p.nodes.isEmpty() || width <= 0 || height <= 0){
            return; 
        } 

        targetX  = (p.xRange[0] + p.xRange[1]) / 2.0;
        targetY  = (p.yRange[0] + p.yRange[1]) / 2.0;
        targetZ  = (p.zRange[0] + p.zRange[1]) / 2.0;
        // Resets to a baseline of distance 1000 and no stretch, so the bounding box measured below
        // belongs to that baseline and can be scaled from it.
        panX     = 0;
        panY     = 0;
        distance = 1000;
        yScale   = 1.0;

        // 在当前 yaw 及左右各偏 0.12 的三个角度下累计包围盒
        double[]   buf     = new double[5];
        // Sampling 0.12 rad to each side keeps a small rotation from pushing the pool off screen.
        double[]   yaws    = { yaw - 0.12, yaw, yaw + 0.12 };
        double     saveYaw = yaw;
        double     minX    = Double.MAX_VALUE;
        double     maxX    = -Double.MAX_VALUE;
        double     minY    = Double.MAX_VALUE;
        double     maxY    = -Double.MAX_VALUE;

        for(int iter = 0; iter < yaws.length; iter++){
            yaw = yaws[iter];

            for(LayoutNode pos : p.nodes.values()){
                project(pos.posX, pos.posY, pos.posZ, width, height, buf);

                // Points behind or too close to the eye (depth 120 or less) are left out of the
                // box.
                if(buf[4] < 0.5){
                    continue; 
                }

                // Adds the projected radius as margin, held between 4.2 and 34 pixels.
                double pad = Math.min(34.0, Math.max(4.2, pos.size * buf[3]));
                minX = Math.min(minX, buf[0] - pad);
                maxX = Math.max(maxX, buf[0] + pad);
                minY = Math.min(minY, buf[1] - pad);
                maxY = Math.max(maxY, buf[1] + pad);
            }
        }
        
        yaw = saveYaw;

        if(minX > maxX){
            return; // 没有可见的点
        } 

        // The 1-pixel floor stops a single visible point from causing a divide by zero.
        double bw = Math.max(1, maxX - minX);
        double bh = Math.max(1, maxY - minY);
        double fit = Math.min(width * 0.88 / bw, height * 0.88 / bh);

        if(fit > 0 && !Double.isNaN(fit)){
            // Screen size shrinks roughly as 1/distance, so the baseline 1000 is divided by fit.
            // Example: 1000x800 view, 500x400 box, fit = min(880/500, 704/400) = 1.76, distance ≈
            // 568.
            distance = clamp(1000 / fit, 430, 4000);
            double worldH = bh * fit / height;
            // In that example worldH = 400*1.76/800 = 0.88 and 0.74/0.88 ≈ 0.84, which is clamped
            // up to 1; only flat pools get stretched, up to 2.4.
            yScale = worldH > 0.02 ? clamp(0.74 / worldH, 1, 2.4) : 1;
        }
    }

    public final String describe() {
        return String.format(Locale.CHINA, "yaw=%s° pitch=%s° dist=%s yscale=%s pan=(%s, %s)",
            formatFloat((float) Math.toDegrees(yaw)), formatFloat((float) Math.toDegrees(pitch)),
            Math.round(distance), formatFloat((float) yScale), Math.round(panX), Math.round(panY));
    }
    
    public void rotate(double dx, double dy) {
        yaw   -= dx * 0.0065;
        // Pitch is clamped and yaw is not, so the camera can spin freely but cannot flip over the
        // top.
        pitch  = clamp(pitch + dy * 0.0058, -0.32, 1.38);
    }

    // 投影单点到屏幕。out: [屏幕x, 屏幕y, 深度, 局部放缩, 在前方]
    public void project(double x, double y, double z, double width, double height, double[] out) {
        // 1) 减相机目标
        double ex   =  x - targetX;
        double ey   = (y - targetY) * yScale;
        double ez   =  z - targetZ;

        // 2) yaw 旋转
        double cosY =  Math.cos(yaw);
        double sinY =  Math.sin(yaw);
        double rx   =  ex * cosY - ez * sinY;
        double rz   =  ex * sinY + ez * cosY;

        // 3) pitch 俯仰
        double cosP =  Math.cos(pitch);
        double sinP =  Math.sin(pitch);
        double ry   =  ey * cosP - rz * sinP;     // 竖轴分量
        // Depth is the camera distance minus the point's component along the view axis.
        double depth =  distance - (ey * sinP + rz * cosP);

        // The 140 floor keeps near points from blowing up. At depth 1000 in an 800-pixel-tall
        // view, scale = 800*1.16/1000 = 0.928.
        double localScale = Math.min(width, height) * 1.16 / Math.max(140, depth);
        double sx         = width / 2.0 + panX + rx * localScale;
        // Subtracted because screen y grows downward.
        double sy         = height / 2.0+ panY - ry * localScale;

        out[0] = sx;
        out[1] = sy;
        out[2] = depth;
        out[3] = localScale;
        out[4] = depth > 120 ? 1.0 : 0.0;
    }

    public void zoom(double factor)               { 
        if (factor <= 0 || Double.isNaN(factor)){
            return;
        } 
        
        // A factor above 1 moves the camera closer. Zero, negative and NaN factors are ignored.
        distance = clamp(distance / factor, 430, 4000); 
    }

    public static String formatFloat(float value) {
        return String.format(Locale.CHINA, "%.1f", value);
    }

    public static double clamp(double value, double minimum, double maximum) {
        if(value < minimum){
            value = minimum;
        } else if(value > maximum){
            value = maximum;
        }

        return value; 
    }

}
