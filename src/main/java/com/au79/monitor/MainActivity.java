/*
 * Hosts the monitor's single screen: a header with the quote status line, a style switch and a
 * pull button, a page area with a floating mascot, and a four-slot bottom bar over nine page
 * objects. Data reaches the screen two ways. paceRunnable refreshes HomeStats on its own worker
 * with backoff and redraws only the home page, while requestRefresh, periodicRefresh and
 * forceRefresh run MonitorSync.runLevel2Sync on workers and post bindData back to the main thread.
 * bindData feeds the snapshot to PriceState, rewrites the header, pushes the snapshot to every
 * initialized page and redraws the tab bar. Callbacks from App's market and status listeners are
 * always re-posted to mainHandler before they touch any view.
 */
package com.au79.monitor;

import app.core.AlertNotifier;
import app.core.Drawables;
import app.core.MonitorSync;
import app.core.PriceState;
import app.core.UpdateChecker;
import app.core2.HomeStats;
import app.core2.MonitorSettings;
import app.core2.RetryPolicy;
import app.core2.ThemeUtil;
import app.core2.TokenSnapshot;
import app.ask.AddressWatchPage;
import app.ask.AskHelper;
import app.ask.FeedbackDialog;
import app.ask.MainThreadTasks;
import app.ask.PosterRenderer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.au79.monitor.ui.BasePage;
import com.au79.monitor.ui.DataPage;
import com.au79.monitor.ui.FlowsPage;
import com.au79.monitor.ui.MarketPage;
import com.au79.monitor.ui.MascotView;
import com.au79.monitor.ui.MonitorPage;
import com.au79.monitor.ui.OverviewTab;
import com.au79.monitor.ui.PoolsPage;
import com.au79.monitor.ui.PosterCache;
import com.au79.monitor.ui.PosterController;
import com.au79.monitor.ui.SettingsPage;
import com.au79.monitor.ui.SwipeNavLayout;
import com.au79.monitor.ui.UiKit;
import com.au79.monitor.ui.UnlockView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity implements App.MarketListener, App.StatusListener {
  /**
   * Bottom-bar slot to page index, parallel to tabIcons and tabTitles: slot 0 shows page 0, slot 1
   * page 1, slot 2 page 8, slot 3 page 6. Pages 2 to 5 and 7 have no slot and are reached only
   * through showTab calls.
   */
  private static final int[] tabIndices = {0, 1, 8, 6};
  private static final String[] tabIcons = {"◉", "◧", "▦", "⚙"};
  private static final String[] tabTitles = {"总览", "行情", "数据", "设置"};

  /**
   * Always nine entries, one per createPage index, rebuilt whenever the root layout is rebuilt.
   */
  private BasePage[] pages;
  private TextView[] tabLabels;
  private TextView statusText;
  private TextView lastRefreshText;
  private TextView refreshButton;
  private FrameLayout pageContainer;
  private View[] tabIndicators;
  private View[] tabHighlights;
  /**
   * While true, animateTab jumps straight to the target scale and alpha. buildRootLayout sets it
   * again, so a freshly built bar never animates in.
   */
  private boolean firstLayout = true;
  private int currentTab = 0;
  /** The last bar page shown; back on a page without a slot returns to it. */
  private int lastBarTab = 0;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final ExecutorService dataExecutor = Executors.newSingleThreadExecutor();
  private final ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();
  private MascotView mascotView;
  private FrameLayout styleSwitchContainer;
  private TextView styleSwitchLabel;
  /**
   * Unread entries are counted from this time. It starts at 0, so everything counts until page 3
   * has been shown once.
   */
  private long lastTabRefreshTime = 0;
  /**
   * Main-thread time of the last accepted requestRefresh, used for its 20-second throttle.
   */
  private long lastFetchTime = 0;

  public void showLogs(DataPage.Section section) {
    showPageWithMode(section.ordinal());
  }

  /**
   * The mode is passed to DataPage.select after showTab has created the page's view. showLogs
   * passes a Section ordinal here.
   */
  public void showPageWithMode(int mode) {
    showTab(8);
    BasePage p = pages[8];
    if (p instanceof DataPage) {
      ((DataPage) p).select(mode);
    }
  }

  /** 按页面下标切换 */
  public void selectTab(int index) {
    // showTab indexes pages without a bounds check, so out-of-range values stop here. Every
    // accepted index, whether or not it has a bar slot, ends in showTab.
    if (index < 0 || index >= pages.length) return;
    if (indexOfTab(index) >= 0) {
      showTab(index);
    } else if (index == 0) {
      showTab(0);
    } else {
      showTab(index);
    }
  }

  public void requestServerRefresh() {
    forceRefresh(false);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // UiKit scale, detail mode and skin are set before setContentView, because buildRootLayout
    // reads them while creating views.
    UpdateChecker.checkForUpdate(this);
    UiKit.setTextScale(App.instance.config.fontScale);
    UiKit.setInfoEnabled(App.instance.config.detailMode);
    UiKit.setSkinName(App.instance.config.style);
    setContentView(buildRootLayout());
    MainThreadTasks.postWhenActive(
        this, () -> PosterController.showDailyPosterIfNeeded(MainActivity.this));
    PosterRenderer.preloadPoster(this);
    // Listeners are registered only after the layout exists, since their posted work reads
    // statusText and refreshButton.
    App.instance.marketListeners.add(this);
    App.instance.statusListeners.add(this);
    // If HomeStats already holds data from an earlier run, the home header and page are filled at
    // once instead of waiting for the first pace cycle.
    if (HomeStats.loaded) refreshHomePage();
    if (App.instance.market != null) {
      onMarketChanged(App.instance.market);
    }
    // The posted paceRunnable does nothing unless resumed is already true when it runs. onResume
    // schedules it again in any case.
    scheduleRefresh();
    // 请求通知权限（Android 13+）
    requestNotificationPermission();
    // 启动前台服务监控
    startForegroundMonitor();
    // 延迟再刷新一次界面
    mainHandler.postDelayed(() -> bindData(App.instance.market), 250);
    // 打开App时自动获取最新数据
    requestRefresh();
    // 如果服务未开启，App运行时才启动定时刷新
    if (!App.instance.config.serviceEnabled) {
      // The interval is floored at 15 seconds. For example, pollIntervalSec 10 gives 15000 ms and
      // 60 gives 60000 ms.
      mainHandler.postDelayed(periodicRefresh, Math.max(15, App.instance.config.pollIntervalSec) * 1000L);
    }
    // A launch intent with tab "flows" opens page 3, which has no bottom-bar slot.
    if (getIntent() != null && "flows".equals(getIntent().getStringExtra("tab"))) showTab(3);
    // After a recreate (a rotation) the page shown before comes back.
    if (savedInstanceState != null) {
      lastBarTab = savedInstanceState.getInt("barTab", 0);
      showTab(savedInstanceState.getInt("tab", 0));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("tab", currentTab);
    outState.putInt("barTab", lastBarTab);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The same "flows" routing applies when an existing instance receives a new intent.
    if (intent != null && "flows".equals(intent.getStringExtra("tab"))) showTab(3);
  }

  /**
   * Worker used only by paceRunnable. It is shut down in onDestroy along with the other executors.
   */
  private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  private volatile boolean resumed = false;
  /** 连续失败次数，用于退避 */
  private volatile int failStreak = 0;

  /** 首页定时刷新：每次完成后按退避策略安排下一次 */
  private final Runnable paceRunnable = new Runnable() {
    @Override public void run() {
      // A pass that finds the activity paused stops the chain. onResume restarts it through
      // scheduleRefresh.
      if (!resumed) return;
      backgroundExecutor.execute(() -> {
        boolean ok = HomeStats.refresh();
        // 刷新成功后在后台渲染海报
        if (ok) PosterCache.renderAsync(MainActivity.this, null);
        // The streak and delay are computed on the worker from the refresh result and
        // HomeStats.status, so the next run waits by backoff rather than a fixed interval.
        failStreak = RetryPolicy.nextFailureCount(ok, HomeStats.status, failStreak);
        long delay = RetryPolicy.backoffDelayMs(failStreak);
        android.util.Log.i("HomeLevel1", "pace " + HomeStats.status + " failStreak=" + failStreak + " next=" + delay + "ms");
        mainHandler.post(() -> {
          // Checked again on the main thread because the activity may have paused while the worker
          // was refreshing.
          if (!resumed) return;
          refreshHomePage();
          // Removing first keeps at most one pending paceRunnable, even if scheduleRefresh posted
          // another during the refresh.
          mainHandler.removeCallbacks(paceRunnable);
          mainHandler.postDelayed(paceRunnable, delay);
        });
      });
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    resumed = true;
    if (mascotView != null) mascotView.onResume();
    // Resets the backoff, so returning to the screen refreshes the home data immediately.
    scheduleRefresh();
    requestRefresh();
    // 检查是否需要展示每日海报
    if (!MainThreadTasks.isPostEnabled()) {
      PosterController.showDailyPosterIfNeeded(MainActivity.this);
    }
  }

  private void scheduleRefresh() {
    // Zeroing the streak makes the first run after a reschedule start from the base backoff delay.
    if (mainHandler == null) return;
    failStreak = 0;
    mainHandler.removeCallbacks(paceRunnable);
    mainHandler.post(paceRunnable);
  }

  private void requestRefresh() {
    // A request is skipped if a level-2 sync is already running, if the last accepted request was
    // under 20000 ms ago, or if the server sync time is under 20000 ms old. For example, a resume
    // 12 s after onCreate's request is dropped.
    long nowMs = System.currentTimeMillis();
    // 如果已经在拉取中，跳过
    if (MonitorSync.level2Running) return;
    // 最低频率：每 20 秒最多一次
    if (nowMs - lastFetchTime < 20_000) return;
    // 检查距离上次拉取是否已经 20 秒（serverSyncAt）
    if (MonitorSync.serverSyncAt > 0 && nowMs - MonitorSync.serverSyncAt < 20_000) return;
    lastFetchTime = nowMs;
    // The attempt count is read on the main thread before queuing, so the worker waits relative to
    // the count at request time, bounded by 4000.
    long targetAttempt = HomeStats.getAttemptCount();
    // dataExecutor is single-threaded, so this sync and periodicRefresh's syncs never overlap one
    // another.
    dataExecutor.execute(() -> {
      HomeStats.awaitAttempt(targetAttempt, 4000);
      MonitorSync.runLevel2Sync(App.instance);
      mainHandler.post(() -> bindData(App.instance.market));
    });
  }

  private void bindData(TokenSnapshot snapshot) {
    renderData(snapshot, true);
  }

  private void renderData(TokenSnapshot snapshot, boolean refreshPages) {
    // statusText is null until buildRootLayout has run, so early callbacks exit without touching
    // PriceState.
    if (statusText == null) return;
    long nowMs = System.currentTimeMillis();
    // 把快照报价交给 PriceState
    PriceState.applyQuote(HomeStats.currentSnapshot(snapshot, nowMs));
    double bnb = PriceState.price;
    boolean hasQuote = bnb > 0;
    long ageMs = PriceState.getAgeMs();
    AlertNotifier.notifyServiceStatus(this);
    // A quote older than 300000 ms (five minutes) counts as stale and colors the header with the
    // warning color.
    boolean stale = ageMs > 300_000L;

    StringBuilder headerText = new StringBuilder();
    int headerColor;
    if (!hasQuote) {
      headerText.append("—");
      headerColor = UiKit.warnColor;
    } else {
      // With bnb 612.3 the text starts "612.3000 U · " followed by a compact relative time. A
      // negative age shows "—" instead.
      headerText.append(String.format(java.util.Locale.CHINA,
          "%.4f U · %s", bnb,
          ageMs >= 0 ? UiKit.formatRelativeTimeCompact(nowMs - ageMs) : "—"));
      if (UiKit.isInfoEnabled() && snapshot != null && snapshot.bscBlock > 0) {
        // Only shown in detail mode with a positive block. Locale.CHINA grouping renders 41234567
        // as "41,234,567".
        headerText.append(String.format(java.util.Locale.CHINA,
            " · 区块 %,d", snapshot.bscBlock));
      }
      headerColor = (stale || MonitorSync.isShowingStaleData()) ? UiKit.warnColor : UiKit.textMutedColor;
    }
    statusText.setText(headerText.toString());
    // While App reports ready, infoColor overrides the stale or unsynced warning color.
    statusText.setTextColor(App.instance.ready ? UiKit.infoColor : headerColor);

    // 不刷新各页面时只更新首页报价与标签
    if (!refreshPages) {
      pushRateToHome(bnb);
      updateTabs();
      return;
    }

    // A null snapshot skips the per-page pass, but the home price and tabs below still update.
    if (snapshot != null) {
      for (BasePage page : pages) {
        if (page != null && page.isInitialized()) {
          page.onDataUpdated(snapshot);
          // stopRefresh runs right after delivery, so a page's pull-to-refresh indicator ends when
          // data arrives.
          page.stopRefresh();
        }
      }
    }

    pushRateToHome(bnb);
    updateTabs();
  }

  private void refreshHomePage() {
    // Nothing is drawn until HomeStats has loaded, so a first pace cycle that fails leaves the
    // header text from the layout unchanged.
    if (!HomeStats.loaded) return;
    // 只更新首页的报价/状态，不在这里触发网络拉取
    renderData(App.instance.market, false);
    if (pages != null && pages[0] != null && pages[0].isInitialized()) {
      ((OverviewTab) pages[0]).refreshHome();
    }
  }

  /** Android 13+ 请求通知权限 */
  private void requestNotificationPermission() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33. The request code 100 result
    // comes back through onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= 33) {
      if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 100);
      }
    }
  }

  /** 启动前台服务监控（仅当后台监控开启时） */
  private void startForegroundMonitor() {
    if (App.instance == null || App.instance.config == null) return;
    // The service is started only when background monitoring is enabled. Any RuntimeException from
    // the start call is dropped and the activity carries on.
    if (App.instance.config.serviceEnabled) {
      try {
        Intent svc = new Intent(this, MonitorService.class);
        startForegroundService(svc);
      } catch (RuntimeException ignored) {}
    }
  }

  private final Runnable periodicRefresh = new Runnable() {
    @Override
    public void run() {
      // The sync runs on dataExecutor, while the reschedule below happens on the main thread
      // straight away, not after the sync finishes.
      dataExecutor.execute(() -> {
        MonitorSync.runLevel2Sync(App.instance);
        mainHandler.post(() -> bindData(App.instance.market));
      });
      // 如果服务未开启，App运行时继续定时刷新
      if (!App.instance.config.serviceEnabled) {
        mainHandler.postDelayed(this, Math.max(15, App.instance.config.pollIntervalSec) * 1000L);
      }
    }
  };

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // FeedbackDialog gets the first chance at every result and returns true when it consumed it.
    if (FeedbackDialog.onActivityResult(requestCode, resultCode, data)) return;
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Results for the notification request also pass through FeedbackDialog first.
    if (FeedbackDialog.onRequestPermissionsResult(requestCode, grantResults)) return;
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onBackPressed() {
    // 数据页先自行处理返回
    if (currentTab == 8 && pages[8] instanceof DataPage && ((DataPage) pages[8]).handleBack()) return;
    // A page without a bar slot goes back to the bar page it was opened from.
    if (indexOfTab(currentTab) < 0) {
      showTab(lastBarTab);
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Cleared before callbacks are removed, so a paceRunnable already running on its worker will
    // not reschedule itself.
    resumed = false;
    mainHandler.removeCallbacks(paceRunnable);
    if (mascotView != null) mascotView.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    MainThreadTasks.clearPendingTask(this);
    FeedbackDialog.dismissCurrent();
    // Removing both listeners stops App from calling into a destroyed activity.
    App.instance.marketListeners.remove(this);
    App.instance.statusListeners.remove(this);
    mainHandler.removeCallbacks(paceRunnable);
    // Passing null drops every pending message on this handler, including periodicRefresh and the
    // delayed bindData from onCreate.
    mainHandler.removeCallbacksAndMessages(null);
    if (mascotView != null) mascotView.onDetach();
    backgroundExecutor.shutdownNow();
    dataExecutor.shutdown();
    refreshExecutor.shutdown();
  }

  @Override
  public void onMarketChanged(TokenSnapshot snapshot) {
    // May be called from any thread, and onCreate calls it directly, so view work is always posted
    // to the main thread.
    mainHandler.post(() -> bindData(snapshot));
  }

  @Override
  public void onStatusChanged(String message) {
    mainHandler.post(() -> {
      // Resets the pull button's look and shows the failure text from App as a long toast.
      refreshButton.setText("⟳ 拉取");
      refreshButton.setTextColor(UiKit.infoColor);
      Toast.makeText(MainActivity.this, "从服务器拉取失败：" + message, Toast.LENGTH_LONG).show();
    });
  }

  private View buildRootLayout() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(UiKit.bgColor);
    // Pads the root by the system-bar insets: Insets on API 30+ and the older per-edge getters
    // below that. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      int top, bottom;
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
        top = bars.top; bottom = bars.bottom;
      } else {
        top = insets.getSystemWindowInsetTop();
        bottom = insets.getSystemWindowInsetBottom();
      }
      v.setPadding(0, top, 0, bottom);
      return insets;
    });

    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(UiKit.toPixels(this, 12), UiKit.toPixels(this, 8), UiKit.toPixels(this, 12), UiKit.toPixels(this, 6));
    header.setBackground(UiKit.createSurfaceGradient());

    // 品牌 logo
    android.widget.ImageView logoIcon = new android.widget.ImageView(this);
    logoIcon.setImageResource(Drawables.brand_logo);
    int logoSize = UiKit.toPixels(this, 30);
    LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(logoSize, logoSize);
    logoLp.rightMargin = UiKit.toPixels(this, 9);
    logoIcon.setLayoutParams(logoLp);
    logoIcon.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
    header.addView(logoIcon);

    LinearLayout topColumn = UiKit.createColumn(this);
    // Width 0 with weight 1 lets the status column take whatever the logo, style switch and pull
    // button leave.
    topColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    statusText = UiKit.createTextView(this, "初始化…", 13, UiKit.textColor, true);
    statusText.setSingleLine(true);
    statusText.setEllipsize(android.text.TextUtils.TruncateAt.END);
    // Tapping the status line opens the logs section of the data page.
    statusText.setOnClickListener(v -> showLogs(DataPage.Section.LOGS));
    topColumn.addView(statusText);

    header.addView(topColumn);
    header.addView(createStyleSwitch());

    lastRefreshText = null;
    refreshButton = createPillButton("⟳ 拉取", UiKit.infoColor);
    LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    refreshParams.leftMargin = UiKit.toPixels(this, 6);
    refreshButton.setLayoutParams(refreshParams);
    refreshButton.setOnClickListener(v -> forceRefresh(false));
    header.addView(refreshButton);
    root.addView(header);

    // 内容区占满剩余空间，吉祥物浮在页面容器之上
    pageContainer = new FrameLayout(this);
    // Height 0 with weight 1 fills the space between header and bottom bar. The stage is a
    // FrameLayout so the mascot floats over the page container.
    LinearLayout.LayoutParams stageLp =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
    FrameLayout stage = new FrameLayout(this);
    stage.setLayoutParams(stageLp);
    stage.addView(pageContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mascotView = new MascotView(this);
    FrameLayout.LayoutParams mascotParams = new FrameLayout.LayoutParams(
        MascotView.computeDefaultWidth(this),
        MascotView.computeBaseSize(this));
    mascotParams.gravity = Gravity.TOP | Gravity.START;
    stage.addView(mascotView, mascotParams);
    mascotView.setListener(new MascotView.MascotListener() {
      @Override public void onHide() {
        Toast.makeText(MainActivity.this,
            "吉祥物已隐藏，可到「设置」里重新显示", Toast.LENGTH_SHORT).show();
        // When the mascot is hidden while the settings page (6) is showing, the whole screen is
        // rebuilt.
        if (currentTab == 6) rebuildContent();
      }
      @Override public void onTap() {
        AskHelper.showAskDialog(MainActivity.this);
      }
    });
    root.addView(stage);

    LinearLayout bottomNav = new LinearLayout(this);
    bottomNav.setOrientation(LinearLayout.HORIZONTAL);
    bottomNav.setBackgroundColor(UiKit.panelColor);
    bottomNav.setPadding(0, UiKit.toPixels(this, 6), 0, UiKit.toPixels(this, 10));
    tabLabels = new TextView[tabIndices.length];
    tabIndicators = new View[tabIndices.length];
    tabHighlights = new View[tabIndices.length];
    firstLayout = true;
    // Clipping is off at each level so the 1.07 scaled labels and the 34dp halo can draw past
    // their parent bounds.
    bottomNav.setClipChildren(false);

    for (int i = 0; i < tabIndices.length; i++) {
      // Copied into a final local so each click listener keeps its own page index.
      final int tabIndex = tabIndices[i];
      LinearLayout tabContainer = new LinearLayout(this);
      tabContainer.setOrientation(LinearLayout.VERTICAL);
      tabContainer.setClipChildren(false);
      tabContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      View indicator = new View(this);
      indicator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiKit.toPixels(this, 2)));
      indicator.setBackgroundColor(Color.TRANSPARENT);
      tabContainer.addView(indicator);

      FrameLayout tabStack = new FrameLayout(this);
      tabStack.setClipChildren(false);
      tabStack.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

      View halo = new View(this);
      halo.setBackground(createGlowDrawable());
      FrameLayout.LayoutParams haloParams = new FrameLayout.LayoutParams(
          UiKit.toPixels(this, 34), UiKit.toPixels(this, 34), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      haloParams.topMargin = UiKit.toPixels(this, 1);
      halo.setLayoutParams(haloParams);
      // The halo starts invisible. updateTabs and animateTab fade in only the active slot's halo.
      halo.setAlpha(0f);
      tabStack.addView(halo);

      TextView tab = UiKit.createTextView(this, tabIcons[i] + "\n" + tabTitles[i], 14, UiKit.textSubtleColor, true);
      tab.setGravity(Gravity.CENTER);
      tab.setLineSpacing(UiKit.toPixels(this, 2), 1f);
      tab.setPadding(0, UiKit.toPixels(this, 6), 0, UiKit.toPixels(this, 6));
      tab.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      tab.setOnClickListener(v -> showTab(tabIndex));
      tabStack.addView(tab);
      tabContainer.addView(tabStack);

      tabLabels[i] = tab;
      tabIndicators[i] = indicator;
      tabHighlights[i] = halo;
      bottomNav.addView(tabContainer);
    }
    root.addView(bottomNav);

    // All nine pages are created before showTab(0), which reads pages[tab] and needs pageContainer
    // to exist.
    pages = new BasePage[9];
    for (int i = 0; i < 9; i++) {
      pages[i] = createPage(i);
    }
    showTab(0);
    return root;
  }

  private void forceRefresh(boolean fullScan) {
    Toast.makeText(this, "正在从服务器重新拉取…", Toast.LENGTH_SHORT).show();
    // Uses its own executor, so a manual pull is not queued behind dataExecutor work. It also
    // bypasses requestRefresh's 20-second throttle.
    refreshExecutor.execute(() -> {
      MonitorSync.runLevel2Sync(App.instance);
      mainHandler.post(() -> bindData(App.instance.market));
    });
  }

  private void showTab(int tab) {
    // currentTab is set first so the swipe handlers and updateTabs see the new page.
    currentTab = tab;
    if (indexOfTab(tab) >= 0) lastBarTab = tab;
    pageContainer.removeAllViews();

    // 手势包装视图：滑动切换页面
    SwipeNavLayout swipeLayout = new SwipeNavLayout(this);
    swipeLayout.setOnSwipe(new SwipeNavLayout.OnSwipeListener() {
      @Override public void onSwipeRight() {
        // Swipes move through bar slots only. On page 8 (slot 2), a right swipe shows page 1 and a
        // left swipe shows page 6. From a page with no slot, indexOfTab gives -1 and both swipes
        // do nothing.
        int prevIdx = indexOfTab(currentTab);
        if (prevIdx > 0) showTab(tabIndices[prevIdx - 1]);
      }
      @Override public void onSwipeLeft() {
        int nextIdx = indexOfTab(currentTab);
        if (nextIdx >= 0 && nextIdx < tabIndices.length - 1) showTab(tabIndices[nextIdx + 1]);
      }
    });

    // A new view is built on every show. onResume follows, and then the current market snapshot,
    // if any, is delivered.
    View pageView = pages[tab].createRefreshableView(this);
    swipeLayout.addView(pageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    pageContainer.addView(swipeLayout);
    updateTabs();
    UiKit.fadeSlideIn(swipeLayout);
    pages[tab].onResume();
    if (App.instance.market != null) pages[tab].onDataUpdated(App.instance.market);
  }

  public void setMascotVisible(boolean show) {
    // Without a loaded config the call returns before changing the view. Otherwise the setting is
    // saved before the mascot is updated.
    MonitorSettings s = (App.instance != null) ? App.instance.config : null;
    if (s == null) return;
    s.showMascot = show;
    App.instance.store.saveConfig(s);
    if (mascotView != null) mascotView.setShow(show);
  }

  private void pushRateToHome(double bnb) {
    // Written as a negated comparison so that NaN, zero and negatives are all rejected.
    if (!(bnb > 0)) return;
    if (pages != null && pages[0] != null && pages[0].isInitialized()) {
      ((OverviewTab) pages[0]).updatePriceText(bnb);
    }
  }

  private TextView createPillButton(String text, int color) {
    TextView button = UiKit.createTextView(this, text, 13, color, true);
    button.setPadding(UiKit.toPixels(this, 12), UiKit.toPixels(this, 8), UiKit.toPixels(this, 12), UiKit.toPixels(this, 8));
    button.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 20, this));
    return button;
  }

  /**
   * 风格开关：显示当前风格名称的胶囊，点按切换到另一风格。
   */
  private View createStyleSwitch() {
    styleSwitchContainer = new FrameLayout(this);
    // The 44dp-tall clickable container surrounds a 28dp label, giving a larger touch area than
    // the visible pill.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.toPixels(this, 44));
    lp.leftMargin = UiKit.toPixels(this, 6);
    lp.rightMargin = UiKit.toPixels(this, 2);
    styleSwitchContainer.setLayoutParams(lp);
    styleSwitchContainer.setClickable(true);
    styleSwitchContainer.setFocusable(true);
    styleSwitchContainer.setOnClickListener(v -> toggleStyle());

    String currentStyle = App.instance.config.style;
    String currentTitle = ThemeUtil.themeTitle(currentStyle);
    // The ice theme uses a fixed dark label color instead of UiKit.textColor.
    int baseTextColor = UiKit.isIceTheme() ? 0xFF14245A : UiKit.textColor;
    styleSwitchLabel = UiKit.createTextView(this, currentTitle, 12, baseTextColor, true);
    styleSwitchLabel.setGravity(Gravity.CENTER);
    styleSwitchLabel.setPadding(UiKit.toPixels(this, 14), UiKit.toPixels(this, 4), UiKit.toPixels(this, 14), UiKit.toPixels(this, 4));
    styleSwitchLabel.setBackground(UiKit.createPillBackground(this));
    styleSwitchContainer.addView(styleSwitchLabel, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, UiKit.toPixels(this, 28), Gravity.CENTER));

    // 无障碍：告知当前状态 + 点击后切到的目标
    styleSwitchContainer.setContentDescription(
        "切换界面风格。当前" + ThemeUtil.themeLabel(currentStyle)
            + "，点按切到" + ThemeUtil.themeLabel(ThemeUtil.toggleTheme(currentStyle)));
    return styleSwitchContainer;
  }

  private void toggleStyle() {
    MonitorSettings s = App.instance.config;
    String newStyle = ThemeUtil.toggleTheme(s.style);
    s.style = newStyle;
    App.instance.store.saveConfig(s);
    // The skin is applied before rebuildContent, which also reapplies it from config while
    // creating the new views.
    UiKit.setSkinName(newStyle);
    // 整页重建以应用新风格
    rebuildContent();
    Toast.makeText(this, "已切换到「" + ThemeUtil.themeLabel(newStyle) + "」", Toast.LENGTH_SHORT).show();
  }

  public void rebuildContent() {
    // Clamps the current page to 0..8 so it can be restored after the rebuild.
    int tab0 = Math.min(currentTab, 8);
    if (tab0 < 0) tab0 = 0;
    int barTab = lastBarTab;
    // 先更新字号/详情/皮肤，再重建
    UiKit.setTextScale(App.instance.config.fontScale);
    UiKit.setInfoEnabled(App.instance.config.detailMode);
    UiKit.setSkinName(App.instance.config.style);
    for (int i = 0; i < pages.length; i++) {
      pages[i] = createPage(i);
    }
    // buildRootLayout creates new views, new pages and a new tab bar, and ends on page 0.
    setContentView(buildRootLayout());
    // 重建后重新创建各页面
    pages = new BasePage[9];
    for (int i = 0; i < 9; i++) {
      pages[i] = createPage(i);
    }
    // Returns to the page that was open before the rebuild, then fills the new views with the
    // current snapshot.
    lastBarTab = barTab;
    showTab(tab0);
    bindData(App.instance.market);
  }

  private void animateTab(int index, boolean active) {
    float targetScale = active ? 1.07f : 1f;
    float targetHalo = active ? 1f : 0f;
    if (tabLabels != null && tabLabels[index] != null) {
      // The first pass after a layout build sets values instantly. Later passes animate for 170 ms
      // with deceleration.
      if (firstLayout) {
        tabLabels[index].setScaleX(targetScale);
        tabLabels[index].setScaleY(targetScale);
      } else {
        tabLabels[index].animate().scaleX(targetScale).scaleY(targetScale).setDuration(170).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
      }
    }
    if (tabHighlights != null && tabHighlights[index] != null) {
      if (firstLayout) {
        tabHighlights[index].setAlpha(targetHalo);
      } else {
        tabHighlights[index].animate().alpha(targetHalo).setDuration(170).setInterpolator(new android.view.animation.DecelerateInterpolator()).start();
      }
    }
  }

  private void updateTabs() {
    if (tabLabels == null) return;
    int unread = App.instance.store.countUnreadSince(lastTabRefreshTime);
    // The badge is suppressed while page 3 is showing. For example, 3 unread entries give the slot
    // for page 8 the title "数据 ●3" in dangerColor when that slot is not active.
    boolean hasUnread = unread > 0 && currentTab != 3;
    for (int i = 0; i < tabLabels.length; i++) {
      String title = tabTitles[i];
      if (hasUnread && tabIndices[i] == 8) {
        title = title + " ●" + unread;
      }
      tabLabels[i].setText(tabIcons[i] + "\n" + title);
      boolean active = tabIndices[i] == currentTab;
      int normal = hasUnread && tabIndices[i] == 8 ? UiKit.dangerColor : UiKit.textSubtleColor;
      // The active label in the ice theme uses a fixed dark color. Otherwise it uses the accent
      // color.
      if (active && UiKit.isIceTheme()) {
        tabLabels[i].setTextColor(0xFF14245A);
      } else {
        tabLabels[i].setTextColor(active ? UiKit.accentColor : normal);
      }
      // 选中标签顶部的指示线
      if (tabIndicators != null && tabIndicators[i] != null) {
        int indicatorColor = active ? (UiKit.isIceTheme() ? 0xFFE8C36A : UiKit.accentColor) : Color.TRANSPARENT;
        tabIndicators[i].setBackgroundColor(indicatorColor);
      }
      animateTab(i, active);
    }
    // Cleared after the first full pass, so every later tab change animates.
    firstLayout = false;
    if (currentTab == 3) {
      // While page 3 is showing, every update moves the unread baseline forward, so entries seen
      // there stop counting.
      lastTabRefreshTime = System.currentTimeMillis();
    }
  }

  private Drawable createGlowDrawable() {
    return new Drawable() {
      private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      @Override
      public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Radius is half the smaller side. Zero-size bounds draw nothing. The gradient is rebuilt
        // on each draw so it follows the current bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (radius <= 0f) return;
        // Three stops, at 0, 0.45 and 1 of the radius, fade the same color from alpha 0x45 through
        // 0x22 to fully transparent.
        int colorCenter = 0x45E8C36A;
        int colorMid = 0x22E8C36A;
        int colorEdge = 0x00E8C36A;
        paint.setShader(new RadialGradient(
            bounds.exactCenterX(),
            bounds.exactCenterY(),
            radius,
            new int[]{colorCenter, colorMid, colorEdge},
            new float[]{0.0f, 0.45f, 1.0f},
            Shader.TileMode.CLAMP));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
      }

      @Override
      public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
      }

      @Override
      public void setColorFilter(android.graphics.ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
      }

      @Override
      public int getOpacity() {
        // Reported as translucent because the gradient has partial alpha everywhere.
        return android.graphics.PixelFormat.TRANSLUCENT;
      }
    };
  }

  /**
   * Maps a page index to its bar slot, or -1 if it has none. For example, 8 gives 2 and 3 gives
   * -1.
   */
  private int indexOfTab(int index) {
    for (int i = 0; i < tabIndices.length; i++) {
      if (tabIndices[i] == index) return i;
    }
    return -1;
  }

  private BasePage createPage(int index) {
    // Any index outside 0..8 falls back to a SettingsPage.
    switch (index) {
      case 2: return new UnlockView();
      case 1: return new MarketPage();
      case 3: return new FlowsPage();
      case 4: return new PoolsPage();
      case 5: return new AddressWatchPage();
      case 6: return new SettingsPage();
      case 7: return new MonitorPage();
      case 8: return new DataPage();
      case 0: return new OverviewTab();
      default: return new SettingsPage();
    }
  }
}
