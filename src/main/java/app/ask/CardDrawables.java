/*
 * The ice skin's drawables: frosted cards, pills and toggles drawn as a translucent white fill with
 * a lighter white rim, and the pale blue gradient behind the pages. UiKit, the page base and the
 * ask dialog take them only while UiKit.isIceTheme() is true.
 */
package app.ask;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.au79.monitor.ui.UiKit;

/** 冰蓝皮肤的卡片、胶囊、开关与页面渐变背景。 */
public abstract class CardDrawables {

    public static Drawable createCard(Context context, float radiusDp) {
        return UiKit.createRoundedBackground(0x40FFFFFF, 0x59FFFFFF, radiusDp, context);
    }

    /** A 999dp radius rounds both ends fully, as UiKit.createPillBackground does. */
    public static Drawable createPill(Context context) {
        return UiKit.createRoundedBackground(0x40FFFFFF, 0x59FFFFFF, 999, context);
    }

    /** The active toggle is a brighter fill with the skin's gold rim. */
    public static Drawable createToggle(Context context, boolean active) {
        return UiKit.createRoundedBackground(active ? 0x99FFFFFF : 0x26FFFFFF, active ? 0xFFE8C36A : 0x59FFFFFF, 18, context);
    }

    public static Drawable createGradientBackground(Context context) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFFE3F0FC, 0xFFB8D3EE});
    }
}
