/*
 * Holds the app's current look in static fields and builds Android views, drawables and display
 * strings from it. applyTheme fills the palette from one of four named themes, while skinName
 * selects a separate skin; under the "ice" skin, text and status colors are replaced by fixed
 * values and several builders switch to CardDrawables or to a paired ice variant. Every builder
 * reads the palette, textScale and skin when it is called, so setSkinName, applyTheme and
 * setTextScale must run before views are built; views made earlier keep their old colors and
 * sizes. The remaining helpers format numbers, money, timestamps and relative times, and shrink
 * single-line text to fit its width.
 */
package com.au79.monitor.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ask.CardDrawables;
import app.core2.I18n;
import app.core2.ThemeUtil;
import app.core2.Units;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Every member is static and the class is abstract, so it is used only as a namespace.
 */
public abstract class UiKit {
    /**
     * Palette fields that only applyTheme writes. Builders copy their current values into new
     * views and drawables.
     */
    public static int bgColor;
    public static int cardColor;
    public static int panelColor;
    public static int cardAltColor;
    public static int chipBgColor;
    public static int borderColor;
    public static int dividerColor;
    public static int shadowAlpha;
    public static int textColor;
    public static int textStrongColor;
    public static int textMutedColor;
    public static int textSubtleColor;
    public static int accentColor;
    public static int accentAltColor;
    public static int dangerColor;
    public static int warnColor;
    public static int infoColor;
    public static int successColor;
    public static int highlightColor;
    /** Text on the dark badges drawn over images, the same in every theme. */
    public static final int lightTextColor = Color.WHITE;
    /**
     * This initializer runs before the static block, so applyTheme always replaces it at class
     * load. Only its alpha byte is read, by createOutlinedBadge.
     */
    public static int scrimColor = 0x22FFFFFF;

    /**
     * Independent of themeName: "ice" overrides colors on top of whichever theme is active.
     * setSkinName stores the value only after ThemeUtil.normalizeTheme.
     */
    public static String skinName = "ice";
    public static String themeName = "light";
    /**
     * Series colors that are the same in every theme, because applyTheme never writes this array.
     */
    public static final int[] chartPalette;
    /**
     * Multiplier applied to every sp size in createTextView. It is kept between 0.75 and 1.6 by
     * setTextScale and is volatile so a change made on another thread is seen by later builds.
     */
    public static volatile float textScale = 1f;
    /**
     * When false, buildCollapsibleRow adds no info button, and the detail text is never attached
     * to the card.
     */
    public static volatile boolean infoEnabled = false;

    static {
        // Static initializers run in textual order, so the fields declared above already hold
        // their defaults when applyTheme("light") overwrites the palette. chartPalette is assigned
        // after that call.
        applyTheme("light");
        chartPalette = new int[]{
                Color.parseColor("#F0B90B"),
                Color.parseColor("#22D3EE"),
                Color.parseColor("#A78BFA"),
                Color.parseColor("#16C784"),
                Color.parseColor("#F59E0B"),
                Color.parseColor("#EA3943"),
                Color.parseColor("#60A5FA"),
                Color.parseColor("#F472B6")
        };
    }
    /**
     * Handle returned by buildCollapsibleRow. Callers add their own views to content; detailView
     * is the hidden explanation that toggle shows or hides.
     */
    public static final class Section {
        public final LinearLayout card;
        public final LinearLayout content;
        public final TextView detailView;
        /**
         * Starts false, which matches the GONE visibility that buildCollapsibleRow gives
         * detailView.
         */
        public boolean expanded;
        public Section(LinearLayout card, LinearLayout content, TextView detailView) {
            this.card = card;
            this.content = content;
            this.detailView = detailView;
        }
        /**
         * Flips visibility only. If detailView was never added to card, the flip has no visible
         * effect.
         */
        public void toggle() {
            expanded = !expanded;
            detailView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }

    /** A Section as createInfoCard returns it: body is the Section's content. */
    public static final class InfoCard {
        public final LinearLayout card;
        public final LinearLayout body;
        InfoCard(Section row) { card = row.card; body = row.content; }
    }

    /**
     * Writes every palette field for the chosen theme, so no value from the previous theme
     * survives a switch. Null and unknown names become "light".
     */
    public static void applyTheme(String name) {
        if (name == null) name = "light";
        // 未知值回退为 light
        if (!"dark".equals(name) && !"light".equals(name)
                && !"light_warm".equals(name) && !"light_blue".equals(name)) name = "light";
        // Set before the branches, and the later branches test themeName, so it always equals the
        // normalized name.
        themeName = name;

        // Each light variant returns early. Only "dark" falls through to the block at the end.
        if ("light_warm".equals(name)) {
            // 奶油浅色：微黄底，墨色字，琥珀强调
            bgColor = Color.parseColor("#FAF5E6");
            cardColor = Color.parseColor("#FFFDF6");
            panelColor = Color.parseColor("#FFFCF3");
            cardAltColor = Color.parseColor("#FFFCF3");
            chipBgColor = Color.parseColor("#F2EAD3");
            borderColor = Color.parseColor("#DED2B4");
            textColor = Color.parseColor("#231F14");
            textStrongColor = Color.parseColor("#000000");
            textMutedColor = Color.parseColor("#665F4B");
            textSubtleColor = Color.parseColor("#6E6649");
            accentColor = Color.parseColor("#8A5A00");
            accentAltColor = Color.parseColor("#9B7A47");
            dangerColor = Color.parseColor("#AE0F35");
            warnColor = Color.parseColor("#96450A");
            infoColor = Color.parseColor("#0A6376");
            successColor = Color.parseColor("#1C6234");
            highlightColor = Color.parseColor("#6D28D9");
            // Alpha 0x14 goes into outlined badge fills in the light themes, giving a much fainter
            // tint than the dark theme's 0x22.
            scrimColor = 0x14000000;
            shadowAlpha = 0;
            dividerColor = Color.parseColor("#EDE4CC");
            return;
        }
        if ("light_blue".equals(themeName)) {
            // 海盐蓝主题：冷淡蓝底+白卡片
            bgColor = Color.parseColor("#EAF2FB");
            cardColor = Color.parseColor("#F7FBFF");
            panelColor = Color.parseColor("#FFFFFF");
            cardAltColor = Color.parseColor("#FFFFFF");
            chipBgColor = Color.parseColor("#DCE8F7");
            borderColor = Color.parseColor("#B9CFE6");
            textColor = Color.parseColor("#0A1A2C");
            textStrongColor = Color.parseColor("#000000");
            textMutedColor = Color.parseColor("#4A6079");
            textSubtleColor = Color.parseColor("#516278");
            accentColor = Color.parseColor("#865800");     // 深琥珀
            accentAltColor = Color.parseColor("#A17E42");
            dangerColor = Color.parseColor("#AE0F35");     // 深莓红
            warnColor = Color.parseColor("#8F4405");       // 深橙
            infoColor = Color.parseColor("#0F5AA6");       // 中海蓝
            successColor = Color.parseColor("#0A6248");    // 深海绿
            highlightColor = Color.parseColor("#6D28D9");  // 深紫
            scrimColor = 0x14000000;
            shadowAlpha = 0;                                // 不要阴影
            dividerColor = Color.parseColor("#D3E2F2");
            return;
        }
        if ("light".equals(themeName)) {
            bgColor = Color.parseColor("#F2F5F9");
            cardColor = Color.parseColor("#FFFFFF");
            panelColor = Color.parseColor("#FFFFFF");
            cardAltColor = Color.parseColor("#FFFFFF");
            chipBgColor = Color.parseColor("#E9EEF6");
            borderColor = Color.parseColor("#C9D6E8");
            textColor = Color.parseColor("#0C1524");
            textStrongColor = Color.parseColor("#000000");
            textMutedColor = Color.parseColor("#5A6B85");
            textSubtleColor = Color.parseColor("#586880");
            accentColor = Color.parseColor("#9E5C00");     // 深金黄
            accentAltColor = Color.parseColor("#B07E36");
            dangerColor = Color.parseColor("#B00F36");     // 深玫红
            warnColor = Color.parseColor("#A34A08");       // 深橙
            infoColor = Color.parseColor("#00738F");       // 深青
            successColor = Color.parseColor("#006B51");    // 深绿
            highlightColor = Color.parseColor("#6D28D9");  // 深紫
            scrimColor = 0x14000000;
            shadowAlpha = 0;                                // 浅色不要阴影，靠边框分界
            dividerColor = Color.parseColor("#DCE4F0");
            return;
        }
        // 深色（"dark"）
        bgColor = Color.parseColor("#05070E");
        cardColor = Color.parseColor("#0A0F1B");
        panelColor = Color.parseColor("#0B1120");
        cardAltColor = Color.parseColor("#0E172A");
        chipBgColor = Color.parseColor("#111C31");
        borderColor = Color.parseColor("#1D2E4A");
        textColor = Color.parseColor("#DCE9FA");
        textStrongColor = Color.parseColor("#FFFFFF");
        textMutedColor = Color.parseColor("#7C90AE");
        textSubtleColor = Color.parseColor("#4E6180");
        accentColor = Color.parseColor("#FFB020");
        accentAltColor = Color.parseColor("#7A5310");
        dangerColor = Color.parseColor("#FF3B5C");
        warnColor = Color.parseColor("#FF8A3D");
        infoColor = Color.parseColor("#00E5FF");
        successColor = Color.parseColor("#00E39A");
        highlightColor = Color.parseColor("#A855F7");
        scrimColor = 0x22FFFFFF;
        shadowAlpha = 102;
        dividerColor = Color.parseColor("#16233A");
    }

    /**
     * The corner radius is converted from dp to px with truncation. A stroke of 1dp is added only
     * for a non-zero strokeColor, so passing 0 (as createProgressBar does) gives a plain filled
     * shape.
     */
    public static GradientDrawable createRoundedBackground(int fillColor, int strokeColor, float radiusDp, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(toPixels(context, radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(toPixels(context, 1), strokeColor);
        }
        return drawable;
    }

    /**
     * The fill runs from the current cardColor at the top to bgColor at the bottom, using the
     * values present when this is called.
     */
    public static GradientDrawable createSurfaceGradient() {
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{cardColor, bgColor}
        );
        return drawable;
    }

    /**
     * Together with createIcePanel, forwards to the other by skin. The two checks are
     * complementary, so either entry point builds the current skin's panel without looping.
     */
    public static LinearLayout createPanel(Context context) {
        if (isIceTheme()) return createIcePanel(context);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = toPixels(context, 20);
        panel.setPadding(padding, padding, padding, padding);
        // Passes panelColor as topColor and cardAltColor as bottomColor, with a 14dp corner cut, a
        // 1dp stroke and accent width 0, so no accent line is drawn.
        panel.setBackground(new CardBackgroundDrawable(
                panelColor, cardAltColor, borderColor,
                toPixels(context, 14), toPixels(context, 1), 0));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = toPixels(context, 16);
        panel.setLayoutParams(params);
        return panel;
    }

    /**
     * Unlike createPanel it has no background and leaves every skin alike; only padding and an 8dp
     * top margin are set.
     */
    public static LinearLayout createSectionColumn(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = toPixels(context, 16);
        column.setPadding(padding, padding, padding, padding);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.topMargin = toPixels(context, 8);
        column.setLayoutParams(params);
        return column;
    }

    /**
     * Muted, bold, 13sp, with 0.04em tracking. The 8dp bottom margin spaces it from the content
     * below.
     */
    public static TextView createSectionTitle(Context context, String text) {
        TextView heading = createTextView(context, text, 13, textMutedColor, true);
        heading.setLetterSpacing(0.04f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = toPixels(context, 8);
        heading.setLayoutParams(params);
        return heading;
    }

    /**
     * getTextColor already returns the fixed ice color under that skin, and createTextView would
     * remap textColor to the same value anyway.
     */
    public static TextView createBodyText(Context context, String text, float sp, boolean bold) {
        return createTextView(context, text, sp, getTextColor(), bold);
    }

    /**
     * Always bold. Typeface.MONOSPACE replaces the bold typeface set by createTextView, so the
     * result relies on that face's own weight.
     */
    public static TextView createMonoText(Context context, String text, float sp, int color) {
        TextView tv = createTextView(context, text, sp, color, true);
        tv.setTypeface(Typeface.MONOSPACE);
        return tv;
    }

    public static TextView createPriceText(Context context, String text) {
        // Under the ice skin the color is the fixed value that mapToIceColor also produces for
        // text colors. Otherwise it is textStrongColor, shown at 40sp.
        TextView hero = createNumericText(context, text, isIceTheme() ? 0xFF14245A : textStrongColor, 40);
        hero.setLetterSpacing(-0.02f);
        return hero;
    }

    public static TextView createHeadlineText(Context context, String text) {
        TextView headline = createNumericText(context, text, isIceTheme() ? 0xFF14245A : textStrongColor, 28);
        headline.setLetterSpacing(-0.01f);
        return headline;
    }

    /**
     * Turning off font padding trims the extra space above and below large digits, so hero and
     * headline numbers sit tight in their rows.
     */
    public static TextView createNumericText(Context context, String text, int color, float sp) {
        TextView view = createMonoText(context, text, sp, color);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Bottom padding is 24dp against 16dp on the other sides, which leaves extra room after the
     * last child.
     */
    public static LinearLayout createVerticalPanel(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = toPixels(context, 16);
        panel.setPadding(padding, padding, padding, toPixels(context, 24));
        return panel;
    }

    /**
     * Paired with createLightDivider: outside the ice skin it returns that line. Here the height
     * is at least 1px even when 1dp rounds down to 0.
     */
    public static View createDivider(Context context) {
        if (!isIceTheme()) return createLightDivider(context);
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, toPixels(context, 1))
        );
        params.topMargin = toPixels(context, 12);
        params.bottomMargin = toPixels(context, 4);
        divider.setLayoutParams(params);
        divider.setBackgroundColor(0xB3FFFFFF);
        return divider;
    }

    /**
     * Paired with createStatCard, so each call builds the variant that matches the skin. A null or
     * empty subtitle adds no second line; the block always ends with a 1px spacer.
     */
    public static View createPageHeader(Context context, String title, String subtitle) {
        if (!isIceTheme()) return createStatCard(context, title, subtitle);
        LinearLayout block = new LinearLayout(context);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setPadding(0, toPixels(context, 8), 0, toPixels(context, 12));
        block.addView(createTextView(context, title, 17, 0xFF14245A, true));
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView sub = createTextView(context, subtitle, 12, 0xFF14245A, false);
            sub.setPadding(0, toPixels(context, 4), 0, 0);
            sub.setLineSpacing(toPixels(context, 2), 1.0f);
            block.addView(sub);
        }
        // The spacer has its own fixed fill color, so this acts as a visible rule under the block.
        block.addView(createSpacer(context, toPixels(context, 1)));
        return block;
    }

    /**
     * Titles are 30sp and strong on the surface gradient. The subtitle uses textSubtleColor and is
     * skipped when null or empty.
     */
    public static View createStatCard(Context context, String title, String subtitle) {
        if (isIceTheme()) return createPageHeader(context, title, subtitle);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int sidePadding = toPixels(context, 16);
        card.setPadding(sidePadding, toPixels(context, 14), sidePadding, toPixels(context, 12));
        card.setBackground(createSurfaceGradient());
        TextView titleView = createTextView(context, title, 30, textStrongColor, true);
        titleView.setLetterSpacing(-0.02f);
        card.addView(titleView);
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView subView = createTextView(context, subtitle, 12, textSubtleColor, false);
            subView.setPadding(0, toPixels(context, 3), 0, 0);
            subView.setLineSpacing(toPixels(context, 2), 1.0f);
            card.addView(subView);
        }
        return card;
    }

    /**
     * Text is 11sp bold in fgColor, with a stroke in the same color and 20dp rounded ends.
     */
    public static TextView createOutlinedBadge(Context context, String text, int fgColor) {
        TextView badge = createTextView(context, text, 11, fgColor, true);
        badge.setPadding(toPixels(context, 8), toPixels(context, 3), toPixels(context, 8), toPixels(context, 3));
        GradientDrawable bg = new GradientDrawable();
        // 取前景色的 RGB，透明度沿用 scrimColor
        bg.setColor(fgColor & 0x00FFFFFF | scrimColor & 0xFF000000);
        bg.setCornerRadius(toPixels(context, 20));
        bg.setStroke(toPixels(context, 1), fgColor);
        badge.setBackground(bg);
        return badge;
    }

    /**
     * Under the ice skin all body text uses the same fixed color that mapToIceColor returns for
     * text shades.
     */
    public static int getTextColor() {
        return isIceTheme() ? 0xFF14245A : textColor;
    }

    /**
     * The name is normalized first, so the value isIceTheme tests is whatever ThemeUtil returns.
     */
    public static void setSkinName(String name) {
        skinName = ThemeUtil.normalizeTheme(name);
    }

    public static boolean isIceTheme() {
        return "ice".equals(skinName);
    }


    /**
     * True for the three light variants only, which is the same as themeName being anything other
     * than "dark" after applyTheme.
     */
    public static boolean isLightTheme() {
        return "light".equals(themeName) || "light_warm".equals(themeName) || "light_blue".equals(themeName);
    }

    /**
     * These three return, under the ice skin, the same fixed values that mapToIceColor gives for
     * the theme's success, danger and warning colors.
     */
    public static int getSuccessColor() {
        return isIceTheme() ? 0xFF087C78 : successColor;
    }

    public static int getDangerColor() {
        return isIceTheme() ? 0xFFAD4C11 : dangerColor;
    }

    public static int getWarnColor() {
        return isIceTheme() ? 0xFFA34A08 : warnColor;
    }

    // 冰蓝皮肤下把主题色换成皮肤的固定色
    public static int mapToIceColor(int color) {
        // Matches by value against the active theme's fields, so an unrelated color that happens
        // to equal one of them is remapped too. For example, in "light" the value 0xFF000000
        // equals textStrongColor and becomes the fixed ice text color.
        if (color == textColor || color == textStrongColor || color == textMutedColor
                || color == textSubtleColor || color == accentColor || color == accentAltColor) {
            return 0xFF14245A;
        }
        if (color == successColor) return 0xFF087C78;
        if (color == dangerColor) return 0xFFAD4C11;
        if (color == warnColor) return 0xFFA34A08;
        return color;
    }

    // 非冰蓝皮肤下把皮肤固定色换回主题色
    public static int mapToLightColor(int color) {
        // The reverse of mapToIceColor: outside the ice skin, each fixed skin color becomes the
        // matching theme field. All other colors are returned unchanged.
        if (isIceTheme()) return color;
        if (color == 0xFF14245A) return textColor;
        if (color == 0xFF087C78) return successColor;
        if (color == 0xFFAD4C11) return dangerColor;
        if (color == 0xFFA34A08) return warnColor;
        return color;
    }

    /**
     * Under the ice skin the card comes from CardDrawables. Otherwise it is a panel-colored
     * rounded rectangle with a 1dp border.
     */
    public static Drawable createCardBackground(Context context, float radiusDp) {
        if (isIceTheme()) return CardDrawables.createCard(context, radiusDp);
        return createRoundedBackground(panelColor, borderColor, radiusDp, context);
    }

    /**
     * An active toggle fills with accentColor and an inactive one with chipBgColor. Both have an
     * 18dp radius and the same border.
     */
    public static Drawable createToggleBackground(Context context, boolean active) {
        if (isIceTheme()) return CardDrawables.createToggle(context, active);
        return createRoundedBackground(active ? accentColor : chipBgColor, borderColor, 18, context);
    }

    /**
     * A 999dp radius is far larger than any pill height, so the ends come out fully round.
     */
    public static Drawable createPillBackground(Context context) {
        if (isIceTheme()) return CardDrawables.createPill(context);
        return createRoundedBackground(chipBgColor, borderColor, 999, context);
    }

    /**
     * Not an empty gap: the view is filled with a fixed color. The height is at least 1px, so a 0
     * or negative heightPx still shows a line.
     */
    public static View createSpacer(Context context, int heightPx) {
        View spacer = new View(context);
        spacer.setBackgroundColor(0xFFE8C36A);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, heightPx)
        ));
        return spacer;
    }

    public static LinearLayout createColumn(Context context) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    /**
     * A null or empty label shows only the value. Otherwise two spaces separate them, so ("BTC",
     * "1.2") shows "BTC  1.2".
     */
    public static TextView createPill(Context context, String label, String value, int fgColor) {
        TextView pill = createTextView(context,
                (label == null || label.isEmpty()) ? value : (label + "  " + value), 13, fgColor, true);
        pill.setGravity(Gravity.CENTER);
        pill.setPadding(toPixels(context, 14), toPixels(context, 9), toPixels(context, 14), toPixels(context, 9));
        pill.setBackground(createRoundedBackground(chipBgColor, borderColor, 20, context));
        return pill;
    }

    /**
     * Outside the ice skin this goes to createOutlinedBadge, which ignores sp and bold (it uses
     * 11sp bold) and first maps a fixed skin color back to the theme's color.
     */
    public static TextView createBadge(Context context, String text, int fgColor, float sp, boolean bold) {
        if (!isIceTheme()) return createOutlinedBadge(context, text, mapToLightColor(fgColor));
        TextView badge = createTextView(context, text, sp, fgColor, bold);
        badge.setGravity(Gravity.CENTER);
        badge.setPadding(toPixels(context, 8), toPixels(context, 3), toPixels(context, 8), toPixels(context, 3));
        badge.setBackground(CardDrawables.createPill(context));
        return badge;
    }

/**
 * Starts the view invisible and 8dp below its place, then animates for 180ms with deceleration. A
 * null view is ignored.
 */
public static void fadeSlideIn(final View view) {
    if (view == null) return;
    view.setAlpha(0f);
    // The offset is converted to px once, so every frame uses the same distance.
    final float slide = toPixels(view.getContext(), 8);
    view.setTranslationY(slide);
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(180);
    animator.setInterpolator(new DecelerateInterpolator());
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // A single 0 to 1 value drives both properties. At 0.5 the alpha is 0.5 and the offset
            // is half the slide, such as 4dp of 8dp.
            float value = (Float) animation.getAnimatedValue();
            view.setAlpha(value);
            view.setTranslationY(slide * (1f - value));
        }
    });
    animator.start();
}

/**
 * Both texts have zero base width and weights of 1 and 1.3, so the key takes about 43% of the row
 * and the right-aligned value about 57%, whatever their lengths.
 */
public static LinearLayout createKeyValueRow(Context context, String key, String value, int valueColor) {
    LinearLayout row = new LinearLayout(context);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    rowParams.topMargin = toPixels(context, 5);
    row.setLayoutParams(rowParams);

    TextView keyView = createTextView(context, key, 12, textMutedColor, false);
    keyView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    row.addView(keyView);

    TextView valueView = createTextView(context, value, 16, valueColor, true);
    valueView.setGravity(Gravity.END);
    valueView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.3f));
    row.addView(valueView);
    return row;
}

/**
 * The key is stacked above the value, so long values wrap onto their own lines instead of sharing
 * width with the key.
 */
public static LinearLayout createMetricRow(Context context, String key, String value, int valueColor) {
    LinearLayout field = new LinearLayout(context);
    field.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    lp.topMargin = toPixels(context, 10);
    field.setLayoutParams(lp);

    TextView keyView = createTextView(context, key, 12, textMutedColor, false);
    field.addView(keyView);

    TextView valueView = createTextView(context, value, 15, valueColor, true);
    valueView.setLineSpacing(toPixels(context, 2), 1.0f);
    field.addView(valueView);
    return field;
}

/**
 * Two weighted children split the track. The fill's weight is the ratio clamped to between 0.003
 * and 1, and the rest takes what remains. For example, 0.25 gives weights 0.25 and 0.75, and 0
 * still shows a 0.003 sliver against 1.0.
 */
public static LinearLayout createProgressBar(Context context, double ratio, int fillColor, int heightDp) {
    LinearLayout track = new LinearLayout(context);
    track.setOrientation(LinearLayout.HORIZONTAL);
    View fill = new View(context);
    fill.setBackground(createRoundedBackground(fillColor, 0, 4, context));
    fill.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
            (float) Math.max(0.003, Math.min(1.0, ratio))));
    track.addView(fill);

    View rest = new View(context);
    // Above 1, the remaining weight becomes 0.0001 instead of 0 or a negative value, so the fill
    // takes almost the whole track.
    rest.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
            (float) Math.max(0.0001, 1.0 - Math.min(1.0, ratio))));
    track.addView(rest);

    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            toPixels(context, heightDp)
    );
    track.setLayoutParams(lp);
    return track;
}

/**
 * Every text builder ends up here, so translation, bold markup, text scale, ice color mapping and
 * tabular digits apply to all of them.
 */
public static TextView createTextView(Context context, String text, float sp, int color, boolean bold) {
    TextView tv = new TextView(context);
    // Translation runs before markup parsing, so ** markers in the translated string are the ones
    // that become bold.
    tv.setText(applyBoldMarkup(I18n.translate(text)));
    // The scale is read now, so a later setTextScale does not resize this view.
    tv.setTextSize(sp * textScale);
    // Under the ice skin a color equal to a theme text, accent or status color becomes the fixed
    // skin color. Other colors pass through unchanged.
    tv.setTextColor(isIceTheme() ? mapToIceColor(color) : color);
    if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
    // The "tnum" feature gives every digit the same width so changing numbers do not shift. Any
    // failure to set it is ignored and the view is still returned.
    try { tv.setFontFeatureSettings("tnum"); } catch (Throwable ignored) {}
    return tv;
}

/**
 * The ice panel has 16dp padding, a 20dp CardDrawables card background and a 16dp bottom margin.
 */
public static LinearLayout createIcePanel(Context context) {
    if (!isIceTheme()) return createPanel(context);
    LinearLayout panel = new LinearLayout(context);
    panel.setOrientation(LinearLayout.VERTICAL);
    int padding = toPixels(context, 16);
    panel.setPadding(padding, padding, padding, padding);
    panel.setBackground(CardDrawables.createCard(context, 20));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    params.bottomMargin = toPixels(context, 16);
    panel.setLayoutParams(params);
    return panel;
}

public static View createLightDivider(Context context) {
    View line = new View(context);
    // 0.7dp can truncate to 0px on low-density screens. The max keeps the line at least 1px tall.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            Math.max(1, toPixels(context, 0.7f))
    );
    lp.topMargin = toPixels(context, 10);
    lp.bottomMargin = toPixels(context, 4);
    line.setLayoutParams(lp);
    line.setBackgroundColor(borderColor);
    return line;
}

/**
 * Same as the labelled form with no label.
 */
public static Section createCollapsibleRow(Context context, String title, String content) {
    return createCollapsibleRowWithInfo(context, null, title, content);
}

/**
 * Under the ice skin title, label and detail all use the fixed skin color. Otherwise the title
 * uses textColor, the label accentColor and the detail textMutedColor.
 */
public static Section createCollapsibleRowWithInfo(Context context, String label, String title, String content) {
    if (isIceTheme()) {
        return buildCollapsibleRow(createIcePanel(context), context, label, title, content, 0xFF14245A, 0xFF14245A, 0xFF14245A);
    }
    return buildCollapsibleRow(createPanel(context), context, label, title, content, textColor, accentColor, textMutedColor);
}

public static InfoCard createInfoCard(Context context, String icon, String title, String detail) {
    return new InfoCard(createCollapsibleRowWithInfo(context, icon, title, detail));
}

/**
 * Builds the same ice-skin row as createCollapsibleRowWithInfo; outside that skin it forwards
 * there.
 */
public static Section createCollapsibleRowThemed(Context context, String label, String title, String content) {
    if (!isIceTheme()) return createCollapsibleRowWithInfo(context, label, title, content);
    return buildCollapsibleRow(createIcePanel(context), context, label, title, content, 0xFF14245A, 0xFF14245A, 0xFF14245A);
}

/**
 * Adds views to card in a fixed order: the header row, then the detail text when the info button
 * is shown, then row.content. Callers fill row.content after this returns.
 */
public static Section buildCollapsibleRow(LinearLayout card, Context context,
                                                 String label, String title, String content,
                                                 int titleColor, int labelColor, int detailColor) {
    LinearLayout header = new LinearLayout(context);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    if (label != null && !label.isEmpty()) {
        TextView labelView = createTextView(context, label, 13, labelColor, true);
        labelView.setPadding(0, 0, toPixels(context, 6), 0);
        header.addView(labelView);
    }
    TextView accent = createTextView(context, title, 13, titleColor, true);
    accent.setLetterSpacing(0.1f);
    // Zero width with weight 1 makes the title take all header space left after the label, pushing
    // the info button to the far end.
    accent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    header.addView(accent);
    card.addView(header);

    // A null content becomes "", so the detail view always exists even when it is never attached.
    final TextView detailView = createTextView(context, content == null ? "" : content, 12, detailColor, false);
    detailView.setLineSpacing(toPixels(context, 2), 1.0f);
    detailView.setVisibility(View.GONE);
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    detailParams.topMargin = toPixels(context, 8);
    detailView.setLayoutParams(detailParams);

    // The column comes from createColumn with no padding; its 6dp top margin is set below.
    final Section row = new Section(card, createColumn(context), detailView);
    //详情按钮（默认隐藏，见 infoEnabled）
    if (content != null && !content.isEmpty() && infoEnabled) {
        // Added only when content is non-empty and infoEnabled is true. Tapping it calls
        // row.toggle, which shows or hides detailView.
        TextView infoButton = createTextView(context, "ⓘ", 15, detailColor, true);
        infoButton.setPadding(toPixels(context, 10), toPixels(context, 2), toPixels(context, 2), toPixels(context, 2));
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                row.toggle();
            }
        });
        header.addView(infoButton);
        // Because detailView is attached only here, a row without the button never shows its
        // detail, even if toggle is called.
        card.addView(detailView);
    }
    LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
    );
    topParams.topMargin = toPixels(context, 6);
    row.content.setLayoutParams(topParams);
    // Added last, so the caller's views appear after the header and any detail text.
    card.addView(row.content);
    return row;
}

/**
 * A selected tag shows bgColor text on an accentColor fill. Unselected tags use muted text on
 * chipBgColor. bgColor is not among the colors mapToIceColor replaces.
 */
public static TextView createTagView(Context context, String text, boolean selected) {
    TextView tag = createTextView(context, text, 12, selected ? bgColor : textMutedColor, true);
    tag.setGravity(Gravity.CENTER);
    tag.setPadding(toPixels(context, 12), toPixels(context, 7), toPixels(context, 12), toPixels(context, 7));
    tag.setBackground(createRoundedBackground(selected ? accentColor : chipBgColor, borderColor, 16, context));
    return tag;
}

/**
 * NaN and infinities show "—". Other values get grouping and two decimals, so 1234567.891 gives
 * "1,234,567.89".
 */
public static String formatNumber(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
    return String.format(Locale.CHINA, "%,.2f", value);
}

/**
 * The value is shown as given, already in percent. 1.5 gives "1.5000%", with four decimals and no
 * scaling.
 */
public static String formatPercent(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
    return String.format(Locale.CHINA, "%.4f%%", value);
}

/**
 * Zero and negative times show "—". The seconds are multiplied by 1000 for Date, and the formatter
 * uses the device's default time zone.
 */
public static String formatTimestamp(long unixSeconds) {
    if (unixSeconds <= 0) return "—";
    SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA);
    return format.format(new Date(unixSeconds * 1000L));
}

/**
 * The unit is chosen by magnitude, so negatives scale too. 123456789 gives 1.2346 with the 亿 unit;
 * 56789 gives 5.68 with 万; exactly 1e4 gives 1.00 万. Below 1e4 it uses the grouped two-decimal
 * form. The unit patterns go through I18n.translate.
 */
public static String formatMoneyCn(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
    double absolute = Math.abs(value);
    if (absolute >= 1e8) {
        return String.format(Locale.CHINA, I18n.translate("%.4f 亿"), value / 1e8);
    }
    if (absolute >= 1e4) {
        return String.format(Locale.CHINA, I18n.translate("%.2f 万"), value / 1e4);
    }
    return String.format(Locale.CHINA, "%,.2f", value);
}

/**
 * Same thresholds and decimals as formatMoneyCn, with a dollar prefix. 25000 gives $2.50 with the
 * 万 unit, and 999.5 gives "$999.50".
 */
public static String formatUsdAmount(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value)) return "—";
    double absolute = Math.abs(value);
    if (absolute >= 1e8) {
        return String.format(Locale.CHINA, I18n.translate("$%.4f 亿"), value / 1e8);
    }
    if (absolute >= 1e4) {
        return String.format(Locale.CHINA, I18n.translate("$%.2f 万"), value / 1e4);
    }
    return String.format(Locale.CHINA, "$%,.2f", value);
}

/**
 * Strings of up to 14 chars are returned unchanged. Longer ones keep the first 8 and last 6 around
 * an ellipsis, so a 20-char string becomes 15 chars. Null shows "—".
 */
public static String abbreviateText(String value) {
    if (value == null) return "—";
    if (value.length() <= 14) return value;
    return value.substring(0, 8) + "…" + value.substring(value.length() - 6);
}

/**
 * A time in the future clamps to 0 seconds. Each unit uses integer division, so 3599s shows 59
 * minutes and 90s shows 1 minute.
 */
public static String formatRelativeTime(long timestampMillis) {
    long delta = System.currentTimeMillis() - timestampMillis;
    if (delta < 0) delta = 0;
    long seconds = delta / 1000L;
    if (seconds < 60) return seconds + " 秒前";
    if (seconds < 3600) return (seconds / 60) + " 分钟前";
    if (seconds < 86400) return (seconds / 3600) + " 小时前";
    return (seconds / 86400) + " 天前";
}

/**
 * Same buckets as formatRelativeTime, but without the space before the unit.
 */
public static String formatRelativeTimeCompact(long timestampMillis) {
    long delta = System.currentTimeMillis() - timestampMillis;
    if (delta < 0) delta = 0;
    long seconds = delta / 1000L;
    if (seconds < 60) return seconds + "秒前";
    if (seconds < 3600) return (seconds / 60) + "分钟前";
    if (seconds < 86400) return (seconds / 3600) + "小时前";
    return (seconds / 86400) + "天前";
}

/**
 * The cast truncates, so 0.7dp at density 1.0 gives 0 and 1dp at 2.75 gives 2. Callers that need a
 * visible line wrap the result in Math.max(1, …).
 */
public static int toPixels(Context context, float dp) {
    return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.getResources().getDisplayMetrics()
    );
}

public static int dp(Context context, float dp) { return toPixels(context, dp); }

/**
 * Under the ice skin this is a fixed subtle color; otherwise the theme's textSubtleColor.
 */
public static int getSubtleTextColor() {
    return isIceTheme() ? 0xFF586880 : textSubtleColor;
}

public static boolean isInfoEnabled() { return infoEnabled; }

public static boolean isDeveloperMode() { return isInfoEnabled(); }

public static void setInfoEnabled(boolean enabled) { infoEnabled = enabled; }

/**
 * Out-of-range values are clamped rather than rejected, so 2.0 becomes 1.6 and 0.5 becomes 0.75.
 */
public static void setTextScale(float scale) {
    if (scale < 0.75f) scale = 0.75f;
    if (scale > 1.6f) scale = 1.6f;
    textScale = scale;
}

/** 将 **文字** 标记渲染为粗体，并去掉标记符 */
public static CharSequence applyBoldMarkup(String raw) {
    // Returns the input unchanged when it is null or has no marker. Otherwise it copies the text
    // without the markers and records where each bold run lands.
    if (raw == null || raw.indexOf("**") < 0) return raw;
    StringBuilder clean = new StringBuilder();
    // 记录 [起,止) 的粗体区间（在 clean 里的位置）
    java.util.List<int[]> spans = new java.util.ArrayList<>();
    // i walks raw while clean grows, so the span offsets refer to clean and not to raw.
    int i = 0;
    while (i < raw.length()) {
        if (i + 1 < raw.length() && raw.charAt(i) == '*' && raw.charAt(i + 1) == '*') {
            // indexOf returns at least i + 2 when a closing marker exists, so end > 0 means a pair
            // was found. If none is found, the "*" is copied as an ordinary char.
            int end = raw.indexOf("**", i + 2);
            if (end > 0) {
                int start = clean.length();
                clean.append(raw, i + 2, end);
                // An empty pair such as "****" adds no span. For "a **b** c", clean becomes "a b
                // c" with a bold span [2,3).
                if (clean.length() > start) spans.add(new int[]{start, clean.length()});
                i = end + 2;
                continue;
            }
        }
        clean.append(raw.charAt(i));
        i++;
    }
    // With no bold run, the markers are stripped and a plain String is returned. So "**x" with no
    // closing marker comes back as "x".
    if (spans.isEmpty()) return raw.replace("**", "");
    android.text.SpannableString out = new android.text.SpannableString(clean.toString());
    for (int[] s : spans) {
        out.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), s[0], s[1],
                android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return out;
}

/**
 * Forces one line with no ellipsis, then refits whenever the width changes. The text and its
 * fallback are captured now, so a later setText is not refit.
 */
public static void autoFitText(final TextView tv, final float baseSp) {
    if (tv == null) return;
    tv.setSingleLine(true);
    tv.setEllipsize(null);
    final String text = tv.getText() == null ? "" : tv.getText().toString();
    // The fallback is the Units.abbreviateWan form, which is shown only when the original cannot
    // fit even after shrinking.
    final String fallback = translateText(text);
    // getTextSize is in px, which is why fitTextToWidth sets sizes with COMPLEX_UNIT_PX.
    final float baseSize = tv.getTextSize();
    final float minSize = baseSize * 0.55f;
    // A one-slot array lets the anonymous listener keep the last width it fitted to. Skipping
    // unchanged widths stops the setText and setTextSize calls from refitting on every layout pass
    // they cause.
    final int[] lastWidth = new int[]{-1};
    tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            int width = right - left - tv.getPaddingLeft() - tv.getPaddingRight();
            if (width <= 0 || width == lastWidth[0]) return;
            lastWidth[0] = width;
            fitTextToWidth(tv, width, baseSize, minSize, text, fallback);
        }
    });
    // Covers a view that is already laid out, for which no further layout change might fire. It
    // fits once with the current width.
    tv.post(new Runnable() {
        @Override
        public void run() {
            int width = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
            if (width > 0) fitTextToWidth(tv, width, baseSize, minSize, text, fallback);
        }
    });
}

/**
 * Measures with the view's own Paint, so each setTextSize call changes the size that the next
 * measureText uses.
 */
public static void fitTextToWidth(TextView tv, int availableWidth, float baseSize, float minSize,
                                  String text, String fallback) {
    Paint paint = tv.getPaint();
    // Resets to the base size first, so each fit starts fresh instead of shrinking an already
    // shrunk size.
    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, baseSize);
    float width = paint.measureText(text);
    if (width <= availableWidth) {
        // If the text fits at full size, any fallback shown by an earlier, narrower fit is
        // replaced by the original text.
        if (!text.contentEquals(tv.getText())) tv.setText(text);
        return;
    }
    // Units.fitSize computes a smaller size from the base size, the measured width and the
    // available width. If the text then fits, the original text is kept.
    float targetSize = Units.fitSize(baseSize, paint.measureText(text), availableWidth);
    tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, targetSize);
    if (paint.measureText(text) <= availableWidth) return;
    // Skipped when there is no fallback or it equals the text, leaving the text at the shrunk size
    // even if it still overflows.
    if (fallback != null && !fallback.equals(text)) {
        tv.setText(fallback);
        float fs = Units.fitSize(baseSize, paint.measureText(fallback), availableWidth);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, fs);
    }
}

/**
 * Only delegates to Units.abbreviateWan; autoFitText uses it for its fallback text.
 */
public static String translateText(String value) {
    return Units.abbreviateWan(value);
}

/**
 * Card background drawn as a single outline with the top-right corner cut diagonally. The fill is
 * a vertical gradient and the stroke is drawn over it.
 */
public static final class CardBackgroundDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path outlinePath = new Path();
    public final float cutSize;
    public final float accentWidth;

    public CardBackgroundDrawable(int topColor, int bottomColor, int strokeColor, float radius, float strokeWidth, float accentWidth) {
        // The radius argument is used as the length of both legs of the cut. At 14dp and density
        // 3, the outline runs from the top edge at right minus 42px straight to the right edge at
        // top plus 42px.
        this.cutSize = radius;
        this.accentWidth = accentWidth;
        fillPaint.setStyle(Paint.Style.FILL);
        // The gradient is fixed in canvas pixels, not in bounds: topColor at y 0 to bottomColor at
        // y 400, then clamped. Rows below 400px show bottomColor only.
        fillPaint.setShader(new LinearGradient(0, 0, 0, 400, topColor, bottomColor, Shader.TileMode.CLAMP));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor);
        accentPaint.setStyle(Paint.Style.STROKE);
        // The accent stroke is twice the border width but never below 2px, and it has rounded
        // caps.
        accentPaint.setStrokeWidth(Math.max(2f, strokeWidth * 2f));
        accentPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;
        // 右上角切角的卡片轮廓
        outlinePath.reset();
        // The path is rebuilt on each draw from the current bounds, so resizing needs no extra
        // step. The same path is filled and then stroked.
        outlinePath.moveTo(left, top);
        outlinePath.lineTo(right - cutSize, top);
        outlinePath.lineTo(right, top + cutSize);
        outlinePath.lineTo(right, bottom);
        outlinePath.lineTo(left, bottom);
        outlinePath.close();
        canvas.drawPath(outlinePath, fillPaint);
        canvas.drawPath(outlinePath, strokePaint);
        if (accentWidth > 0) {
            // accentColor is read at draw time, so the accent follows a theme change, while the
            // fill and stroke keep the colors given to the constructor.
            accentPaint.setColor(accentColor);
            // The line runs along the top edge, starting 2px from the left and spanning
            // accentWidth px, at 1px above the top bound.
            canvas.drawLine(left + 2, top - 1, left + 2 + accentWidth, top - 1, accentPaint);
        }
    }

    /**
     * Alpha and the color filter are applied to fillPaint only; the stroke and accent paints keep
     * their own settings.
     */
    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

}
