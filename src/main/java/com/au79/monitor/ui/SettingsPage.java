/*
 * Page 6 (设置): the options MonitorSettings keeps, in cards: display (font scale, detail mode,
 * style, mascot), background service and poll rhythm, alert switches and thresholds, speech with
 * the 试听 button, the token list (TokenPanel), the way to the address watch page, and an about card
 * (update check, signature status, feedback, reward rules). Every change is written to
 * app.config, saved through app.store.saveConfig and reloaded with app.refreshConfig, as the other
 * pages do; display changes then rebuild the whole screen through MainActivity.rebuildContent, and
 * choices that only move a highlight rebuild this page.
 */
package com.au79.monitor.ui;

import app.ask.FeedbackDialog;
import app.ask.RewardRulesPanel;
import app.ask.TokenPanel;
import app.core.PriceState;
import app.core.SignatureVerifier;
import app.core.SpeechManager;
import app.core.UpdateChecker;
import app.core2.MonitorSettings;
import app.core2.PriceUtils;
import app.core2.ThemeUtil;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.au79.monitor.MainActivity;
import com.au79.monitor.MonitorService;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Every control writes app.config and saves it at once; there is no apply step. rebuildPage
 * redraws from the saved config so the highlighted chips and shown fields match.
 */
public class SettingsPage extends BasePage {

    /**
     * FONT_TITLES[i] names FONT_SCALES[i]. A tapped chip index is used directly on the scale
     * array, so both arrays must keep the same order and length.
     */
    public static final float[] FONT_SCALES = {0.9f, 1.0f, 1.15f, 1.3f};
    public static final String[] FONT_TITLES = {"小", "标准", "大", "特大"};
    public static final String[] STYLES = {"ice", "classic"};
    public static final float[] TTS_RATES = {0.75f, 1.0f, 1.25f, 1.5f};
    public static final float[] TTS_VOLUMES = {0.4f, 0.7f, 1.0f};
    /**
     * This is a numeric keyboard that allows a decimal point. Integer settings also use it and
     * truncate the parsed double.
     */
    public static final int NUMBER = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;

    @Override
    public void buildContent() {
        // Initial values are read from c. The callbacks write app.config as it stands when they
        // fire.
        final MonitorSettings c = app.config;
        contentLayout.addView(UiKit.createStatCard(context, "设置", "显示 · 后台 · 预警 · 语音 · 代币 · 关于"));

        LinearLayout display = addCard("Aa", "显示", "字号、详细显示版和风格会让整个界面重建一次。");
        // indexOf gives -1 when the stored scale matches none of the four, e.g. 1.2. In that case
        // no chip is passed as selected.
        addChoice(display, "字号", FONT_TITLES, indexOf(FONT_SCALES, c.fontScale), i -> {
            app.config.fontScale = FONT_SCALES[i];
            saveAndRebuild();
        });
        addSwitch(display, "详细显示版（多显示区块、口径与 logs 信息）", c.detailMode, b -> {
            app.config.detailMode = b;
            saveAndRebuild();
        });
        // Any style that does not normalise to "ice" selects the classic chip.
        addChoice(display, "风格", new String[]{ThemeUtil.themeLabel(STYLES[0]), ThemeUtil.themeLabel(STYLES[1])},
                "ice".equals(ThemeUtil.normalizeTheme(c.style)) ? 0 : 1, i -> {
            app.config.style = STYLES[i];
            saveAndRebuild();
        });
        // This only toggles the mascot view. addSwitch still saves the config afterwards, though
        // no config field is set here.
        addSwitch(display, "显示吉祥物（点它可以提问）", c.showMascot, b -> {
            if (context instanceof MainActivity) ((MainActivity) context).setMascotVisible(b);
        });

        LinearLayout service = addCard("⟳", "后台与刷新", "后台监控开着时，退到后台也会按节奏采集并发出预警。");
        addSwitch(service, "后台监控", c.serviceEnabled, b -> {
            app.config.serviceEnabled = b;
            Intent intent = new Intent(context, MonitorService.class);
            // The service is started in the foreground or stopped to match the switch. addSwitch
            // then saves serviceEnabled.
            if (b) context.startForegroundService(intent); else context.stopService(intent);
        });
        String[] presetTitles = new String[MonitorSettings.presetTable.length];
        int preset = -1;
        // Each preset row holds the key at [0], the title at [1] and the description at [2].
        // preset stays -1 when c.preset matches no key.
        for (int i = 0; i < presetTitles.length; i++) {
            presetTitles[i] = (String) MonitorSettings.presetTable[i][1];
            if (MonitorSettings.presetTable[i][0].equals(c.preset)) preset = i;
        }
        // applyPreset can change several poll settings. The page is rebuilt so the description and
        // the custom interval field follow the new preset.
        addChoice(service, "刷新节奏", presetTitles, preset, i -> {
            app.config.applyPreset((String) MonitorSettings.presetTable[i][0]);
            save();
            rebuildPage();
        });
        // A description is shown only when the stored preset matched a row.
        if (preset >= 0) service.addView(note((String) MonitorSettings.presetTable[preset][2]));
        if ("custom".equals(c.preset)) {
            addField(service, "轮询间隔（秒）", String.valueOf(c.pollIntervalSec), NUMBER, s -> {
                // Input is parsed as a double and truncated, e.g. "12.9" becomes 12.
                // normalizeBudgets runs after each accepted edit.
                app.config.pollIntervalSec = (int) Double.parseDouble(s);
                app.config.normalizeBudgets();
            });
        }
        View pull = UiKit.createPill(context, "⟳", "立即从服务器拉取", UiKit.infoColor);
        pull.setOnClickListener(v -> {
            if (context instanceof MainActivity) ((MainActivity) context).requestServerRefresh();
        });
        service.addView(pull);

        LinearLayout alerts = addCard("⚠", "预警", "每一类预警可以单独开关；阈值改完立即生效（下一轮采集起）。");
        addSwitch(alerts, "发送通知", c.notifyEnabled, b -> app.config.notifyEnabled = b);
        addSwitch(alerts, "预警时震动", c.vibrateEnabled, b -> app.config.vibrateEnabled = b);
        addSwitch(alerts, "主池大额流出", c.alertDexOut, b -> app.config.alertDexOut = b);
        // An empty or partial number makes parseDouble throw. addField swallows that and saves
        // nothing, so the last valid threshold stays.
        addField(alerts, "当日累计流出阈值（AU）", PriceUtils.formatNumber(c.dailyOutAlertAu), NUMBER, s -> app.config.dailyOutAlertAu = Double.parseDouble(s));
        addSwitch(alerts, "大额转账", c.alertWhale, b -> app.config.alertWhale = b);
        addField(alerts, "大额转账阈值（AU）", PriceUtils.formatNumber(c.whaleAu), NUMBER, s -> app.config.whaleAu = Double.parseDouble(s));
        addSwitch(alerts, "价格波动", c.alertPrice, b -> app.config.alertPrice = b);
        addField(alerts, "波动阈值（%）", PriceUtils.formatNumber(c.priceChangePct), NUMBER, s -> app.config.priceChangePct = Double.parseDouble(s));
        // Window minutes are truncated, e.g. "7.5" is stored as 7.
        addField(alerts, "波动窗口（分钟）", String.valueOf(c.priceChangeWindowMin), NUMBER, s -> app.config.priceChangeWindowMin = (int) Double.parseDouble(s));
        addSwitch(alerts, "价格急变", c.alertPriceEmergency, b -> app.config.alertPriceEmergency = b);
        addField(alerts, "急变阈值（%）", PriceUtils.formatNumber(c.priceEmergencyPct), NUMBER, s -> app.config.priceEmergencyPct = Double.parseDouble(s));
        addField(alerts, "急变窗口（分钟）", String.valueOf(c.priceEmergencyWindowMin), NUMBER, s -> app.config.priceEmergencyWindowMin = (int) Double.parseDouble(s));
        addSwitch(alerts, "池子余额变动", c.alertPoolChange, b -> app.config.alertPoolChange = b);
        addField(alerts, "变动阈值（AU）", PriceUtils.formatNumber(c.poolChangeAu), NUMBER, s -> app.config.poolChangeAu = Double.parseDouble(s));
        addSwitch(alerts, "池子余额偏离", c.alertPoolDrift, b -> app.config.alertPoolDrift = b);
        addField(alerts, "偏离阈值（%）", PriceUtils.formatNumber(c.poolDriftPct), NUMBER, s -> app.config.poolDriftPct = Double.parseDouble(s));
        addSwitch(alerts, "ICO 价格变动", c.alertIcoPrice, b -> app.config.alertIcoPrice = b);
        addField(alerts, "ICO 变动阈值（%）", PriceUtils.formatNumber(c.icoPriceChangePct), NUMBER, s -> app.config.icoPriceChangePct = Double.parseDouble(s));
        addSwitch(alerts, "抽币权限 / operator 变化", c.alertRoleChange, b -> app.config.alertRoleChange = b);
        addSwitch(alerts, "合约暂停", c.alertPaused, b -> app.config.alertPaused = b);
        addSwitch(alerts, "监控地址有动作", c.alertAddressActive, b -> app.config.alertAddressActive = b);
        View watch = UiKit.createPill(context, "👁", "地址监控  ›", UiKit.infoColor);
        watch.setOnClickListener(v -> {
            // Tab 5 is the address-watch page. Outside MainActivity the pill does nothing.
            if (context instanceof MainActivity) ((MainActivity) context).selectTab(5);
        });
        alerts.addView(watch);

        LinearLayout speech = addCard("🔊", "语音播报", "只播价格：涨跌达到门槛时用系统语音念出来，静音时段内不播。");
        addSwitch(speech, "语音播报", c.ttsEnabled, b -> {
            app.config.ttsEnabled = b;
            // The engine is started only when speech is turned on. Turning it off just clears the
            // flag.
            if (b) SpeechManager.initEngineAsync(context);
        });
        // Choosing a speed or volume rebuilds this page so the new chip is highlighted.
        addChoice(speech, "语速", new String[]{"慢", "标准", "快", "很快"}, indexOf(TTS_RATES, c.ttsRate), i -> {
            app.config.ttsRate = TTS_RATES[i];
            save();
            rebuildPage();
        });
        addChoice(speech, "音量", new String[]{"小", "中", "大"}, indexOf(TTS_VOLUMES, c.ttsVolume), i -> {
            app.config.ttsVolume = TTS_VOLUMES[i];
            save();
            rebuildPage();
        });
        addField(speech, "播报涨跌门槛（%）", PriceUtils.formatNumber(c.speakPricePct), NUMBER, s -> app.config.speakPricePct = Double.parseDouble(s));
        addField(speech, "播报窗口（分钟）", String.valueOf(c.speakPriceWindowMin), NUMBER, s -> app.config.speakPriceWindowMin = (int) Double.parseDouble(s));
        addSwitch(speech, "静音时段", c.ttsQuietEnabled, b -> app.config.ttsQuietEnabled = b);
        // Quiet-hour times are stored exactly as typed. Nothing here parses them, so any text is
        // saved.
        addField(speech, "静音开始（HH:mm）", c.ttsQuietFrom, InputType.TYPE_CLASS_DATETIME, s -> app.config.ttsQuietFrom = s);
        addField(speech, "静音结束（HH:mm）", c.ttsQuietTo, InputType.TYPE_CLASS_DATETIME, s -> app.config.ttsQuietTo = s);
        speech.addView(note(SpeechManager.getStatusText()));
        View test = UiKit.createPill(context, "▶", "试听", UiKit.infoColor);
        test.setOnClickListener(v -> {
            // The test speaks the current price with four decimals. When speakTest reports
            // failure, the engine's status text is shown as a toast instead.
            if (!SpeechManager.speakTest(context, String.format(Locale.CHINA, "79AU 当前价格 %.4f", PriceState.price))) {
                Toast.makeText(context, SpeechManager.getStatusText(), Toast.LENGTH_SHORT).show();
            }
        });
        speech.addView(test);
        View reset = UiKit.createPill(context, "↻", "重置语音引擎", UiKit.textMutedColor);
        reset.setOnClickListener(v -> SpeechManager.resetEngine());
        speech.addView(reset);

        LinearLayout tokens = addCard("◈", "监控代币", "点一行切换，长按删除自己加的代币。");
        tokens.addView(new TokenPanel(context, app).createView());

        LinearLayout about = addCard("ⓘ", "关于", "版本、安装包签名、意见反馈与奖励规则。");
        about.addView(UiKit.createKeyValueRow(context, "版本", String.valueOf(UpdateChecker.getVersionCode(context)), UiKit.textColor));
        about.addView(note(SignatureVerifier.describeSignatureStatus(context)));
        about.addView(note("签名指纹 " + SignatureVerifier.formatFingerprint(SignatureVerifier.readSignatureSha256(context))));
        View update = UiKit.createPill(context, "⤓", "检查更新", UiKit.infoColor);
        update.setOnClickListener(v -> {
            UpdateChecker.checkForUpdate(context);
            Toast.makeText(context, "正在检查更新…", Toast.LENGTH_SHORT).show();
        });
        about.addView(update);
        View feedback = UiKit.createPill(context, "✉", "意见反馈", UiKit.infoColor);
        // The context is passed to FeedbackDialog as an Activity.
        feedback.setOnClickListener(v -> FeedbackDialog.show((Activity) context));
        about.addView(feedback);
        addCard("◆", "奖励规则", "佣金、统帅奖、矿脉奖与 14 级熔断的规则说明。")
                .addView(new RewardRulesPanel(context).createRulesView());
    }

    /**
     * The config is saved first, then refreshConfig reloads it. Every setting change in this page
     * goes through here.
     */
    private void save() {
        app.store.saveConfig(app.config);
        app.refreshConfig();
    }

    /**
     * Outside MainActivity the change is saved but the screen is not rebuilt.
     */
    private void saveAndRebuild() {
        save();
        if (context instanceof MainActivity) ((MainActivity) context).rebuildContent();
    }

    /**
     * The page is cleared and buildContent runs again, so all cards, values and highlights come
     * from the saved config.
     */
    private void rebuildPage() {
        contentLayout.removeAllViews();
        buildContent();
    }

    /** A check box whose change is handed to set and then saved. */
    private void addSwitch(LinearLayout parent, String text, boolean checked, final Consumer<Boolean> set) {
        CheckBox box = new CheckBox(context);
        box.setText(text);
        box.setTextColor(UiKit.textColor);
        box.setTextSize(13);
        box.setChecked(checked);
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a save.
        box.setOnCheckedChangeListener((b, on) -> {
            set.accept(on);
            save();
        });
        parent.addView(box);
    }

    /** A labelled row of tags, the selected one highlighted; a tap hands its index to pick. */
    private void addChoice(LinearLayout parent, String label, String[] titles, int selected, IntConsumer pick) {
        parent.addView(UiKit.createTextView(context, label, 12, UiKit.textMutedColor, false));
        // The selected index is passed as given. -1 comes from an unmatched value.
        parent.addView(UnlockView.buildChipRow(context, titles, selected, pick::accept));
    }

    /** A labelled input; each edit that set accepts (no NumberFormatException) is saved. */
    private void addField(LinearLayout parent, String label, String value, int inputType, final Consumer<String> set) {
        parent.addView(UiKit.createTextView(context, label, 12, UiKit.textMutedColor, false));
        EditText input = new EditText(context);
        // The text is set before the watcher is added, so filling in the current value does not
        // save.
        input.setText(value);
        input.setInputType(inputType);
        input.setTextColor(UiKit.textColor);
        input.setTextSize(14);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                try {
                    // This runs after every keystroke, so each parsable intermediate value is
                    // saved. For example, typing "150" saves 1, then 15, then 150.
                    set.accept(s.toString().trim());
                    save();
                } catch (NumberFormatException ignored) {
                    // 输入到一半（例如空串）时不保存
                }
            }
        });
        parent.addView(input);
    }

    private TextView note(String text) {
        return PoolViews.createNote(context, text, UiKit.textSubtleColor);
    }

    private static int indexOf(float[] values, float value) {
        // A tolerance of 0.001 absorbs float rounding, so a stored 1.15f still finds index 2.
        for (int i = 0; i < values.length; i++) if (Math.abs(values[i] - value) < 0.001f) return i;
        return -1;
    }
}
