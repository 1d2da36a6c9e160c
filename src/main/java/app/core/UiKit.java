/*
 * Sets the display-cutout layout mode on the given window LayoutParams without checking the value.
 */
package app.core;

import android.view.WindowManager;

/**
 * 窗口刘海/挖孔区布局模式的设置入口。
 */
public abstract class UiKit {
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
