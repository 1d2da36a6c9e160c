/*
 * Base for pages that build their content into a vertical panel, with two entry paths.
 * createRefreshableView wraps the panel in a ScrollView inside a PullRefreshLayout. createView
 * returns the bare panel. Both set context and app before calling the subclass's buildContent, and
 * mark the page initialized afterwards. A pull gesture triggers App.instance.onConfigReloaded, and
 * stopRefresh ends the refresh indicator.
 */
package com.au79.monitor.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.ask.CardDrawables;
import app.core2.TokenSnapshot;

import com.au79.monitor.App;

public abstract class BasePage {

    public Context context;
    public App app;
    public ScrollView scrollView;
    public LinearLayout contentLayout;
    public PullRefreshLayout refreshLayout;
    public boolean initialized;

    /**
     * @param context 上下文
     * @return 可刷新的顶层视图
     */
    public View createRefreshableView(Context context) {
        this.context = context;
        app = App.instance;
        contentLayout = UiKit.createVerticalPanel(context);
        scrollView = new ScrollView(context);
        // Must run after scrollView exists. In the createView path scrollView stays null, so
        // applyBackground does nothing there.
        applyBackground();
        scrollView.addView(contentLayout);
        // Subclasses can rely on context, app and contentLayout being set here. isInitialized
        // turns true only after buildContent returns.
        buildContent();
        initialized = true;
        PullRefreshLayout refresh = new PullRefreshLayout(context, scrollView);
        refresh.setOnRefresh(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                App.instance.onConfigReloaded();
            }
        });
        refreshLayout = refresh;
        return refreshLayout;
    }

    /**
     * Hooks that subclasses override to react to resume and to new snapshot data. onResume runs
     * onShow, which is empty here.
     */
    public void onResume() { onShow(); }

    public void onShow() {}

    public void onDataUpdated(TokenSnapshot snapshot) {}

    /**
     * @param context 上下文
     * @return 顶层视图
     */
    public View createView(Context context) {
        this.context = context;
        app = App.instance;
        contentLayout = UiKit.createVerticalPanel(context);
        buildContent();
        initialized = true;
        return contentLayout;
    }

    public abstract void buildContent();

    /**
     * @param dp 逻辑像素
     * @return 物理像素
     */
    public int dpToPx(float dp) {
        return UiKit.toPixels(context, dp);
    }

    public int dp(float dp) { return dpToPx(dp); }

    /** A collapsible card with an info line, added to contentLayout; returns the column inside it. */
    public LinearLayout addCard(String icon, String title, String info) {
        UiKit.Section section = UiKit.createCollapsibleRowWithInfo(context, icon, title, info);
        LinearLayout column = UiKit.createColumn(context);
        section.content.addView(column);
        contentLayout.addView(section.card);
        return column;
    }

    public final void applyBackground() {
        if (scrollView == null) return;
        if (UiKit.isIceTheme()) {
            scrollView.setBackground(CardDrawables.createGradientBackground(context));
        } else {
            scrollView.setBackgroundColor(UiKit.bgColor);
        }
    }

    /**
     * A no-op for pages built with createView, since refreshLayout is never set there.
     */
    public void stopRefresh() {
        if (refreshLayout != null) refreshLayout.finishRefresh();
    }

    public final boolean isInitialized() {
        return initialized;
    }
}
