/*
 * Builds a study page from bundled assets: video entries first, then article entries, with a
 * detail view for the chosen entry that shows its body blocks, like, favorite and refresh actions,
 * and a comment thread. selectedIndex decides whether render draws the list or the detail. Static
 * concurrent maps keyed by slug (comments, stats, commentErrors) are filled by background tasks
 * and read by every view. loadData must run before render. After that, changes either go through
 * render, which empties and rebuilds the whole column, or through refreshItem and updateSelected,
 * which patch only the open detail. Favorites are kept locally as one comma-joined preference
 * string.
 */
package com.au79.monitor.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ask.VideoPanel;
import app.core.UpdateChecker;
import app.core2.HttpClient;
import app.core2.PointsApi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * /edu/ 学习页。视频放在前面（嵌入播放器），图文放在后面。
 * 互动（点赞 / 收藏 / 评论）直接在这一页完成。
 * <p>
 * 读不到直接告诉用户读不到，缺资源就提示重装包。
 */
public class EduView extends BasePage {

    /**
     * Replaced as a whole by loadData; selectedIndex and the index captured by each list card
     * point into this list.
     */
    public List<PointsApi.Article> items = new ArrayList<PointsApi.Article>();
    /**
     * -1 means list mode; render also treats any index outside 0..items.size()-1 as list mode.
     */
    public int selectedIndex = -1;
    /**
     * Child column of contentLayout that render empties and refills; while it is null, render
     * returns without drawing.
     */
    public LinearLayout renderLayout;
    /**
     * False only when neither asset produced an entry; render then shows the missing-resource card
     * and nothing else.
     */
    public boolean hasContent = false;

    /**
     * Set only while a video detail is shown; render releases it before rebuilding.
     */
    public VideoPanel player;
    /**
     * Slug of the open detail, compared by refreshItem to decide between patching the detail and a
     * full render.
     */
    public String selectedId;
    /**
     * Holds the detail's summary line (reading time and stats), not the big title; updateSelected
     * rewrites it in place.
     */
    public TextView titleView;
    public TextView likeButton;
    /**
     * Non-null only while a detail is on screen; refreshItem uses this to tell detail mode from
     * list mode.
     */
    public LinearLayout commentsContainer;
    public EditText commentInput;
    /**
     * Slug the current comment input belongs to; CommentResultRunnable clears the input only if
     * this still matches.
     */
    public String commentTarget;
    /**
     * Set by the video feed load and by a failure reading posts.
     */
    public String loadError;

    /**
     * Static, so cached results survive page rebuilds. Maps slug to a List of Comment. No entry
     * means not loaded yet, while an empty list means zero comments.
     */
    public static final ConcurrentHashMap comments = new ConcurrentHashMap();
    /**
     * Slug to error text from the last failed load; its presence turns loading labels into "暂无"
     * and takes precedence over any cached list.
     */
    public static final ConcurrentHashMap commentErrors = new ConcurrentHashMap();
    /**
     * Slug to ViewStats, written from worker threads by LoadCommentsTask and LikeTask.
     */
    public static final ConcurrentHashMap stats = new ConcurrentHashMap();
    /**
     * Slugs with a LoadCommentsTask running; add returning false suppresses a second load for the
     * same slug.
     */
    public static final Set loadingIds = Collections.newSetFromMap(new ConcurrentHashMap());
    /**
     * Holds keys "like:"+slug and "cmt:"+slug for submissions in flight; the tasks remove them in
     * finally.
     */
    public static final Set pendingActions = Collections.newSetFromMap(new ConcurrentHashMap());

    @Override
    public void buildContent() {
        renderLayout = UiKit.createColumn(context);
        contentLayout.addView(renderLayout);

        loadData();
        render();
        for (final PointsApi.Article a : items) loadComments(a.slug);
    }

    /**
     * 只从包内 /edu/ 读主题，不做任何"示范数据兜底"。
     * 视频单独成组放在前面，图文 feed 紧随其后。
     */
    public final void loadData() {
        // Videos are added first so they lead both the list and the index numbering.
        List built = new ArrayList();
        loadError = null;
        try {
            // 视频（videos.json）放前面。
            List videos = PointsApi.parseArticles(app.readAssetText("edu/videos.json"));
            // An empty video feed is reported, but loading goes on so article entries can still
            // show.
            if (videos.isEmpty()) loadError = "视频暂不可用（安装包不完整）";
            built.addAll(videos);
        } catch (Throwable t) {
            // Catches both a missing asset and a parse failure.
            loadError = "视频暂不可用：" + formatError(t);
        }
        try {
            // A failure here is reported; if videos also failed, built stays empty and hasContent
            // is false.
            built.addAll(PointsApi.parseFeed(app.readAssetText("edu/posts.json")));
        } catch (Throwable t) {
            String msg = "图文暂不可用：" + formatError(t);
            loadError = loadError == null ? msg : loadError + "\n" + msg;
        }

        items = built;
        hasContent = !built.isEmpty();
    }

    private void render() {
        // Detail view references are dropped before the views are removed. In list mode
        // commentsContainer stays null, so refreshItem falls back to a full render instead of
        // patching views that are gone.
        if (renderLayout == null) return;
        // The player is released first so the old player does not outlive its views.
        releasePlayer();
        titleView = null;
        likeButton = null;
        commentsContainer = null;
        renderLayout.removeAllViews();
        renderLayout.addView(UiKit.createStatCard(context, "每日学习", "模型解析 · 钱包安全 · 直接在这里看"));
        // With no content, the hint card is the whole page, whatever selectedIndex holds.
        if (!hasContent) {
            UiKit.Section sec = UiKit.createCollapsibleRowWithInfo(context, "\uD83C\uDF93", "内容资源未载入", null);
            sec.content.addView(createHint("本页内容随 App 一起提供，现在读不到 —— 这不是「加载中」，是真的没有。重装安装包可解决。"));
            renderLayout.addView(sec.card);
            return;
        }
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            renderDetail(items.get(selectedIndex));
        } else {
            renderList();
        }
    }

    // ---- 列表 ----

    public final void renderList() {
        // Counts entries that already have stats. Example: 5 items, 3 with stats gives "共 5 条 ·
        // 正在读统计 3/5"; once all 5 have stats the suffix is dropped. An item whose load failed never
        // gets stats, so the suffix stays.
        if (loadError != null) renderLayout.addView(createHint(loadError));
        int withStats = 0;
        for (PointsApi.Article a : items) if (stats.containsKey(a.slug)) withStats++;
        TextView summary = UiKit.createTextView(context,
                "共 " + items.size() + " 条"
                        + (withStats == items.size() ? "" : " · 正在读统计 " + withStats + "/" + items.size()),
                12f, UiKit.textMutedColor, false);
        summary.setPadding(0, dpToPx(2f), 0, dpToPx(10f));
        renderLayout.addView(summary);

        for (int i = 0; i < items.size(); i++) renderLayout.addView(buildListItem(items.get(i), i));

        // Collects every slug in the static error map and shows the count plus at most two titles
        // with their error text. Example: 3 failures show "有 3 条" followed by two lines.
        List failed = new ArrayList();
        for (Iterator it = commentErrors.keySet().iterator(); it.hasNext();) failed.add((String) it.next());
        if (!failed.isEmpty()) {
            StringBuilder sb = new StringBuilder("⚠ 有 " + failed.size() + " 条的评论/统计暂时读不到（那些位置显示「暂无」，不是 0）：");
            int shown = 0;
            // shown is advanced by the for header, so the loop stops after two entries even when more
            // failed.
            for (Iterator it = failed.iterator(); it.hasNext() && shown < 2; shown++) {
                String key = (String) it.next();
                sb.append("\n· ").append(titleOf(key)).append("：").append(commentErrors.get(key));
            }
            renderLayout.addView(createHint(sb.toString()));
        }
    }

    /**
     * The whole card opens the detail for the index captured here.
     */
    public final View buildListItem(final PointsApi.Article item, final int index) {
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setPadding(dpToPx(12f), dpToPx(12f), dpToPx(12f), dpToPx(12f));
        card.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.chipBgColor, 12f, context));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.topMargin = dpToPx(8f);
        card.setLayoutParams(cp);
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openItem(index);
            }
        });

        // 左侧封面（图文）/ 视频封面
        FrameLayout thumb = new FrameLayout(context);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dpToPx(88f), dpToPx(66f));
        tp.rightMargin = dpToPx(11f);
        thumb.setLayoutParams(tp);
        ImageView cover = new ImageView(context);
        cover.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cover.setBackgroundColor(UiKit.panelColor);
        // When the cover asset is missing, the stats line carries a warning instead of a silent
        // blank thumbnail.
        boolean coverReady = loadCover(cover, item.cover);
        thumb.addView(cover);
        // Videos get a centred play mark and a bottom-end duration badge, which reads "时长未知" when
        // durationLabel returns null.
        if (item.isVideo()) {
            TextView play = UiKit.createTextView(context, "▶", 13f, UiKit.accentColor, true);
            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-2, -2);
            pp.gravity = Gravity.CENTER;
            play.setLayoutParams(pp);
            play.setPadding(dpToPx(7f), dpToPx(4f), dpToPx(7f), dpToPx(4f));
            play.setBackground(UiKit.createRoundedBackground(0x99000000, 0x55ffb020, 12f, context));
            thumb.addView(play);
            String dur = item.durationLabel();
            TextView badge = UiKit.createTextView(context, dur == null ? "时长未知" : dur, 10f, UiKit.lightTextColor, true);
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2);
            bp.gravity = Gravity.BOTTOM | Gravity.END;
            bp.rightMargin = dpToPx(3f);
            bp.bottomMargin = dpToPx(3f);
            badge.setLayoutParams(bp);
            badge.setPadding(dpToPx(5f), dpToPx(1f), dpToPx(5f), dpToPx(1f));
            badge.setBackground(UiKit.createRoundedBackground(0xcc000000, 0, 6f, context));
            thumb.addView(badge);
        }
        card.addView(thumb);

        LinearLayout text = UiKit.createColumn(context);
        // Width 0 with weight 1 lets the text column take whatever width the fixed 88×66 dp thumb
        // leaves.
        text.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        TextView title = UiKit.createTextView(context, (item.isVideo() ? "🎬 " : "") + item.title, 14f, UiKit.textColor, true);
        title.setMaxLines(2);
        title.setLineSpacing(dpToPx(2f), 1f);
        text.addView(title);
        TextView summary = UiKit.createTextView(context, item.summary, 12f, UiKit.textMutedColor, false);
        summary.setPadding(0, dpToPx(4f), 0, 0);
        summary.setMaxLines(2);
        summary.setLineSpacing(dpToPx(2f), 1f);
        text.addView(summary);
        text.addView(buildStatsLine(item, coverReady ? null : "封面未随包安装"));
        card.addView(text);
        return card;
    }

    /**
     * Sends a request to the item's view URL and loads comments only if none are cached. The final
     * render shows the detail because selectedIndex is now set.
     */
    public final void openItem(int index) {
        selectedIndex = index;
        PointsApi.Article article = items.get(index);
        prefetchVideo(article.slug);
        // A cached list is not reloaded here; the refresh action clears the cache to force a new
        // fetch.
        if (!comments.containsKey(article.slug)) loadComments(article.slug);
        render();
    }

    // ---- 详情 ----

    public final void renderDetail(final PointsApi.Article item) {
        // Sections are added in this order: back row, player or cover, title, summary line, body
        // blocks, actions, comments, source link.
        LinearLayout back = new LinearLayout(context);
        back.setOrientation(LinearLayout.HORIZONTAL);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setPadding(dpToPx(4f), dpToPx(2f), dpToPx(4f), dpToPx(8f));
        back.addView(UiKit.createTextView(context, "‹  返回列表", 14f, UiKit.accentColor, true));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { reset(); } });
        renderLayout.addView(back);

        if (item.isVideo()) addPlayer(item);

        if (!item.isVideo()) {
            ImageView cover = new ImageView(context);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, dpToPx(150f));
            cp.bottomMargin = dpToPx(10f);
            cover.setLayoutParams(cp);
            cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cover.setBackgroundColor(UiKit.panelColor);
            // A missing cover is hidden rather than left as an empty panel.
            if (!loadCover(cover, item.cover)) cover.setVisibility(View.GONE);
            renderLayout.addView(cover);
        }

        selectedId = item.slug;
        TextView title = UiKit.createTextView(context, item.title, 20f, UiKit.textStrongColor, true);
        title.setLineSpacing(dpToPx(3f), 1f);
        renderLayout.addView(title);
        titleView = UiKit.createTextView(context, buildSummary(item), 11f, UiKit.textSubtleColor, false);
        renderLayout.addView(titleView);

        // 正文：第一个块若是和标题相同的 h1/h2 就跳过
        String head = item.title == null ? "" : item.title.trim();
        // Only the first block is checked: skipping turns off after it either way. Example: title
        // "钱包安全" with first block h2 " 钱包安全 " trims to equal and is skipped; a matching heading
        // later on is still drawn.
        boolean skipping = true;
        for (PointsApi.Block block : (List<PointsApi.Block>) item.blocks) {
            if (skipping) {
                String type = block.type == null ? "" : block.type;
                String text = block.text == null ? "" : block.text;
                boolean dup = ("h1".equals(type) || "h2".equals(type)) && text.trim().equals(head);
                skipping = false;
                if (dup) continue;
            }
            renderBlock(block);
        }

        renderActions(item);
        renderComments(item);
        addSourceLink(item);
    }

    /**
     * Chooses a style by block type. A null, unknown or plain type falls to the default,
     * selectable body text. "hr" ignores the text, and "kv" uses key and value instead of text.
     */
    public final void renderBlock(PointsApi.Block block) {
        String type = block.type == null ? "" : block.type;
        switch (type) {
            case "h2": {
                TextView heading = UiKit.createTextView(context, block.text, 17f, UiKit.textStrongColor, true);
                heading.setLineSpacing(dpToPx(3f), 1f);
                heading.setPadding(0, dpToPx(14f), 0, dpToPx(6f));
                renderLayout.addView(heading);
                return;
            }
            case "h3": {
                TextView heading = UiKit.createTextView(context, "▪ " + block.text, 15f, UiKit.accentColor, true);
                heading.setLineSpacing(dpToPx(3f), 1f);
                heading.setPadding(0, dpToPx(14f), 0, dpToPx(4f));
                renderLayout.addView(heading);
                return;
            }
            case "quote": {
                LinearLayout quote = new LinearLayout(context);
                quote.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams qp = new LinearLayout.LayoutParams(-1, -2);
                qp.topMargin = dpToPx(10f);
                qp.bottomMargin = dpToPx(2f);
                quote.setLayoutParams(qp);
                quote.setPadding(dpToPx(10f), dpToPx(10f), dpToPx(10f), dpToPx(10f));
                quote.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.chipBgColor, 8f, context));
                View bar = new View(context);
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dpToPx(3f), -1);
                bp.rightMargin = dpToPx(10f);
                bar.setLayoutParams(bp);
                bar.setBackgroundColor(UiKit.accentColor);
                quote.addView(bar);
                TextView q = UiKit.createTextView(context, block.text, 14f, UiKit.textColor, true);
                q.setLineSpacing(dpToPx(4f), 1f);
                q.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                quote.addView(q);
                renderLayout.addView(quote);
                return;
            }
            case "li": {
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView dot = UiKit.createTextView(context, "·", 14f, UiKit.accentColor, true);
                dot.setPadding(0, 0, dpToPx(8f), 0);
                row.addView(dot);
                TextView li = UiKit.createTextView(context, block.text, 13.5f, UiKit.textColor, false);
                li.setLineSpacing(dpToPx(4f), 1f);
                li.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
                row.addView(li);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = dpToPx(5f);
                row.setLayoutParams(lp);
                renderLayout.addView(row);
                return;
            }
            case "kv": {
                LinearLayout kv = UiKit.createKeyValueRow(context, block.key, block.value, UiKit.textColor);
                // Child index 1 of the key-value row is taken as the value label, and its spacing
                // is changed only if it is a TextView.
                View valueLabel = kv.getChildAt(1);
                if (valueLabel instanceof TextView) ((TextView) valueLabel).setLineSpacing(dpToPx(3f), 1f);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
                lp.topMargin = dpToPx(5f);
                kv.setLayoutParams(lp);
                renderLayout.addView(kv);
                return;
            }
            case "hr":
                renderLayout.addView(UiKit.createLightDivider(context));
                return;
            default: {
                TextView body = UiKit.createTextView(context, block.text, 13.5f, UiKit.textColor, false);
                body.setLineSpacing(dpToPx(5f), 1f);
                body.setPadding(0, dpToPx(7f), 0, 0);
                body.setTextIsSelectable(true);
                renderLayout.addView(body);
            }
        }
    }

    /**
     * Adds nothing when the item has no source. Otherwise a click opens the source with
     * ACTION_VIEW.
     */
    public final void addSourceLink(final PointsApi.Article item) {
        String src = item.source;
        if (src == null || src.isEmpty()) return;
        renderLayout.addView(UiKit.createLightDivider(context));
        TextView hint = UiKit.createTextView(context, "这条内容也发布在 ACME 官网（acme.example/edu/）", 11f, UiKit.textSubtleColor, false);
        hint.setLineSpacing(dpToPx(2f), 1f);
        renderLayout.addView(hint);
        TextView link = UiKit.createTextView(context, "在浏览器中打开 ›", 13f, UiKit.infoColor, true);
        link.setPadding(0, dpToPx(6f), 0, 0);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.source));
                    // NEW_TASK is needed because context may not be an Activity; a bad URI or no
                    // matching app is swallowed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Throwable ignored) { }
            }
        });
        renderLayout.addView(link);
    }

    // ---- 播放器 ----

    public final void addPlayer(PointsApi.Article item) {
        if (item.video == null || item.video.isEmpty()) {
            renderLayout.addView(createHint("这一条暂时不能播放。"));
        } else {
            // Keeping the panel in player lets the next render release it.
            player = VideoPanel.create(context, item.video, item.source, coverWidth());
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
            pp.bottomMargin = dpToPx(10f);
            player.getRoot().setLayoutParams(pp);
            renderLayout.addView(player.getRoot());
        }
        String dur = item.durationLabel();
        TextView note = UiKit.createTextView(context,
                "ACME 模型解析 · " + (dur == null ? "时长未知 · " : dur + " · ") + "中英双语 · 在线播放",
                11f, UiKit.accentColor, true);
        note.setPadding(0, 0, 0, dpToPx(8f));
        renderLayout.addView(note);
    }

    // ---- 互动区 ----

    public final void renderActions(final PointsApi.Article item) {
        renderLayout.addView(UiKit.createLightDivider(context));
        LinearLayout actions = new LinearLayout(context);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, dpToPx(4f), 0, dpToPx(4f));

        HorizontalScrollView scroller = new HorizontalScrollView(context);
        scroller.setHorizontalScrollBarEnabled(false);

        // liked comes from cached stats and favorite from local prefs at render time; the like
        // click checks stats again because they may have changed since.
        PointsApi.ViewStats st = (PointsApi.ViewStats) stats.get(item.slug);
        final boolean liked = st != null && st.liked;
        final boolean favorite = isFavorite(item.slug);

        // Kept in likeButton so updateSelected can switch its label and colour after a like
        // without a rebuild.
        likeButton = createActionButton(liked ? "♥ 已赞" : "♥ 点赞", liked ? UiKit.dangerColor : UiKit.textMutedColor,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        PointsApi.ViewStats cur = (PointsApi.ViewStats) stats.get(item.slug);
                        if (cur != null && cur.liked) {
                            showMessage("你已经给这一条点过赞了（同一条只计一次）");
                            return;
                        }
                        likePost(item.slug);
                    }
                });
        actions.addView(likeButton);

        actions.addView(createActionButton(favorite ? "★ 已收藏" : "★ 收藏", favorite ? UiKit.accentColor : UiKit.textMutedColor,
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Toggles, reads the new state back for the toast, and then re-renders so
                        // the button label and favorite note match.
                        toggleFavorite(item.slug);
                        boolean fav = isFavorite(item.slug);
                        showMessage(fav ? "已收藏（保存在本机）" : "已取消收藏");
                        render();
                    }
                }));

        actions.addView(createActionButton("⟳ 刷新", UiKit.infoColor, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Clearing all three entries makes the views show loading labels during the fetch.
                // If a load for this slug is already running, loadComments starts nothing and the
                // running one fills the maps.
                comments.remove(item.slug);
                stats.remove(item.slug);
                commentErrors.remove(item.slug);
                loadComments(item.slug);
                render();
            }
        }));

        scroller.addView(actions);
        renderLayout.addView(scroller);
        if (favorite) {
            renderLayout.addView(UiKit.createTextView(context, "★ 收藏保存在本机。", 11f, UiKit.textSubtleColor, false));
        }
    }

    /**
     * Builds the header, input, send button and comment list container; the input is capped at 500
     * characters by LengthFilter.
     */
    public final void renderComments(final PointsApi.Article item) {
        renderLayout.addView(UiKit.createLightDivider(context));
        TextView head = UiKit.createTextView(context, "💬 评论", 15f, UiKit.textStrongColor, true);
        head.setPadding(0, dpToPx(6f), 0, dpToPx(6f));
        renderLayout.addView(head);

        commentInput = new EditText(context);
        commentInput.setHint("写下你的评论…（最多 500 字）");
        commentInput.setHintTextColor(UiKit.textMutedColor);
        commentInput.setTextColor(UiKit.textColor);
        commentInput.setTextSize(13f);
        commentInput.setMaxLines(4);
        commentInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
        commentInput.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 10f, context));
        commentInput.setPadding(dpToPx(12f), dpToPx(9f), dpToPx(12f), dpToPx(9f));
        renderLayout.addView(commentInput);
        // Records which item this input belongs to for the result handler.
        commentTarget = item.slug;

        Button send = new Button(context);
        send.setText("发表评论");
        send.setAllCaps(false);
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(-1, -2);
        sendParams.topMargin = dpToPx(8f);
        send.setLayoutParams(sendParams);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Trimmed text is checked before anything is sent, so blank input never reaches
                // the network.
                String text = commentInput == null ? "" : commentInput.getText().toString().trim();
                if (text.isEmpty()) {
                    showMessage("请先写点内容再发表");
                    return;
                }
                postComment(item.slug, text);
            }
        });
        renderLayout.addView(send);

        commentsContainer = UiKit.createColumn(context);
        renderLayout.addView(commentsContainer);
        renderCommentList(item.slug);
    }

    /**
     * The states take precedence in this order: error, then loading (no cached list), then zero
     * comments, then comment boxes. A failed reload keeps the old list cached, but the error is
     * shown instead.
     */
    public final void renderCommentList(String targetId) {
        if (commentsContainer == null) return;
        commentsContainer.removeAllViews();
        List list = (List) comments.get(targetId);
        String error = (String) commentErrors.get(targetId);

        if (error != null) {
            // 读失败 ≠ 零条：明确说是读失败
            commentsContainer.addView(createHint("评论暂时读不到：" + error + "（这是**读不到**，不是「0 条」）"));
        } else if (list == null) {
            commentsContainer.addView(UiKit.createTextView(context, "正在读取评论…", 12f, UiKit.textMutedColor, false));
        } else if (list.isEmpty()) {
            commentsContainer.addView(UiKit.createTextView(context, "还没有评论（**确实是 0 条**，不是读不到）。", 12f, UiKit.textMutedColor, false));
        } else {
            for (Iterator it = list.iterator(); it.hasNext();) {
                PointsApi.Comment c = (PointsApi.Comment) it.next();
                LinearLayout box = UiKit.createColumn(context);
                LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(-1, -2);
                boxParams.topMargin = dpToPx(8f);
                box.setLayoutParams(boxParams);
                box.setPadding(dpToPx(12f), dpToPx(10f), dpToPx(12f), dpToPx(10f));
                box.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.chipBgColor, 10f, context));
                box.addView(UiKit.createTextView(context, c.user == null ? "匿名用户" : c.user, 12f, UiKit.accentColor, true));
                TextView body = UiKit.createTextView(context, c.body, 13f, UiKit.textColor, false);
                body.setLineSpacing(dpToPx(3f), 1f);
                body.setPadding(0, dpToPx(3f), 0, 0);
                body.setTextIsSelectable(true);
                box.addView(body);
                // A timestamp of 0 or below is treated as missing, and no time line is added.
                if (c.timestamp > 0) box.addView(UiKit.createTextView(context, relativeTime(c.timestamp), 11f, UiKit.textSubtleColor, false));
                commentsContainer.addView(box);
            }
        }
    }

    /**
     * Each count has three states: a number, "暂无" (no value or load failed), or "读取中…" (not loaded
     * and no error). Example: no stats and an error gives "阅读 暂无 · ♥ 点赞 暂无 · 评论 暂无".
     */
    public final TextView buildStatsLine(PointsApi.Article item, String coverWarning) {
        PointsApi.ViewStats st = (PointsApi.ViewStats) stats.get(item.slug);
        boolean commentError = commentErrors.containsKey(item.slug);
        String pending = commentError ? "暂无" : "读取中…";
        String readText = st == null ? pending : (st.hasViews() ? String.valueOf(st.views) : "暂无");
        String likeText = st == null ? pending : (st.hasLikes() ? String.valueOf(st.likes) : "暂无");
        List list = (List) comments.get(item.slug);
        String commentText = list == null ? (commentError ? "暂无" : "读取中…") : String.valueOf(list.size());

        StringBuilder sb = new StringBuilder()
                .append("👁 阅读 ").append(readText)
                .append(" · ♥ 点赞 ").append(likeText).append(st != null && st.liked ? "（已赞）" : "")
                .append(" · 评论 ").append(commentText);
        if (isFavorite(item.slug)) sb.append(" · ★ 已收藏");
        if (item.isVideo()) {
            String dur = item.durationLabel();
            sb.append(" · 视频 ").append(dur == null ? "时长未知" : dur);
        } else {
            sb.append(" · 约 ").append(item.readMinutes()).append(" 分钟");
        }
        if (coverWarning != null) sb.append("　⚠ ").append(coverWarning);
        // This local named stats hides the static map for the rest of the method.
        TextView stats = UiKit.createTextView(context, sb.toString(), 11f, UiKit.textSubtleColor, false);
        stats.setPadding(0, dpToPx(6f), 0, 0);
        stats.setLineSpacing(dpToPx(2f), 1f);
        return stats;
    }

    // ---- 数据线程 ----

    public final void prefetchVideo(final String slug) {
        new Thread(new Runnable() {
            @Override public void run() {
                try { HttpClient.getWithHeaders(PointsApi.viewUrl(slug), null, 8000); } catch (Throwable ignored) { }
            }
        }, "acme-edu-view").start();
    }

    public final void loadComments(final String id) {
        // The loading flag is cleared by LoadCommentsTask in its finally block.
        if (!loadingIds.add(id)) return;
        new Thread(new LoadCommentsTask(this, id), "acme-edu-" + id).start();
    }

    public final void postComment(final String id, final String body) {
        // The pending key is claimed before the user check, so it must be released on the early
        // return. While a post is in flight, further taps return silently.
        if (!pendingActions.add("cmt:" + id)) return;
        final String user = currentUserId();
        if (user.isEmpty()) {
            pendingActions.remove("cmt:" + id);
            showMessage("本机身份标识读不到，暂时不能提交评论");
            return;
        }
        new Thread(new CommentTask(this, id, user, body), "acme-edu-comment").start();
    }

    public final void likePost(final String id) {
        // Same guard as postComment, using the "like:" key.
        if (!pendingActions.add("like:" + id)) return;
        final String user = currentUserId();
        if (user.isEmpty()) {
            pendingActions.remove("like:" + id);
            showMessage("本机身份标识读不到，暂时不能提交点赞");
            return;
        }
        new Thread(new LikeTask(this, id, user), "acme-edu-like").start();
    }

    public final String currentUserId() {
        // Callers treat an empty string as no identity and refuse to submit.
        return UpdateChecker.getDeviceIdOrEmpty(context);
    }

    // ---- 收藏（本机）----

    public final boolean isFavorite(String id) {
        // Exact match against the comma-split parts; a missing or empty preference means not a
        // favorite.
        String raw = app.store.getKv("eduFav");
        if (raw == null || raw.isEmpty()) return false;
        String[] parts = raw.split(",");
        for (int i = 0; i < parts.length; i++) if (parts[i].equals(id)) return true;
        return false;
    }

    public final void toggleFavorite(String id) {
        String raw = app.store.getKv("eduFav");
        // LinkedHashSet keeps the stored order and drops empty parts and duplicates. Example:
        // "a,b" toggled with b becomes "a"; toggled with c it becomes "a,b,c".
        LinkedHashSet ids = new LinkedHashSet();
        if (raw != null && !raw.isEmpty()) {
            String[] parts = raw.split(",");
            for (int i = 0; i < parts.length; i++) if (!parts[i].isEmpty()) ids.add(parts[i]);
        }
        // remove returning true means the id was a favorite and is now dropped; otherwise it is
        // appended.
        if (!ids.remove(id)) ids.add(id);
        StringBuilder sb = new StringBuilder();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            if (sb.length() > 0) sb.append(',');
            sb.append((String) it.next());
        }
        app.store.putKv("eduFav", sb.toString());
    }

    // ---- 小工具 ----

    public final boolean loadCover(ImageView image, String asset) {
        // Returns false for an empty name, a missing asset, or data BitmapFactory cannot decode
        // (null bitmap); the stream is closed in finally on every path.
        if (asset == null || asset.isEmpty()) return false;
        InputStream in = null;
        try {
            in = context.getAssets().open(asset);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) return false;
            image.setImageBitmap(bitmap);
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) { }
        }
    }

    public final String buildSummary(PointsApi.Article item) {
        StringBuilder sb = new StringBuilder();
        if (item.isVideo()) {
            String dur = item.durationLabel();
            sb.append("视频 · ").append(dur == null ? "时长未知" : dur).append(" · 中英双语");
        } else {
            // Example: an article gives "约 3 分钟 · 12 段". Unlike buildStatsLine, the stats part
            // shows "读取中…" whenever stats are absent, even after a failed load.
            sb.append("约 ").append(item.readMinutes()).append(" 分钟 · ").append(item.blocks.size()).append(" 段");
        }
        PointsApi.ViewStats st = (PointsApi.ViewStats) stats.get(item.slug);
        sb.append("　👁 阅读 ").append(st == null ? "读取中…" : (st.hasViews() ? String.valueOf(st.views) : "暂无"))
                .append("　♥ 点赞 ").append(st == null ? "读取中…" : (st.hasLikes() ? String.valueOf(st.likes) : "暂无"));
        return sb.toString();
    }

    public final String titleOf(String itemId) {
        // Falls back to the slug itself when no item matches.
        for (PointsApi.Article a : items) if (a.slug != null && a.slug.equals(itemId)) return a.title;
        return itemId;
    }

    public final void runOnUi(Runnable runnable) {
        // Posts only when context is an Activity; otherwise the runnable is never run.
        if (context instanceof Activity) ((Activity) context).runOnUiThread(runnable);
    }

    void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public final TextView createActionButton(String text, int color, View.OnClickListener listener) {
        TextView button = UiKit.createTextView(context, text, 12f, color, true);
        button.setSingleLine(true);
        button.setPadding(dpToPx(9f), dpToPx(9f), dpToPx(9f), dpToPx(9f));
        button.setBackground(UiKit.createRoundedBackground(UiKit.chipBgColor, UiKit.borderColor, 18f, context));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.rightMargin = dpToPx(6f);
        button.setLayoutParams(params);
        button.setOnClickListener(listener);
        return button;
    }

    private TextView createHint(String text) {
        TextView hint = UiKit.createTextView(context, "⚠ " + text, 12f, UiKit.warnColor, false);
        hint.setLineSpacing(dpToPx(3f), 1f);
        hint.setPadding(0, dpToPx(8f), 0, dpToPx(4f));
        return hint;
    }

    public final int coverWidth() {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Screen height in dp times 0.42, clamped to 160..320, or 220 on any failure. Example:
            // 2400 px at density 3 gives 800 dp, then 336, clamped to 320. A density of 0 or below
            // is treated as 1.
            float density = metrics.density <= 0f ? 1f : metrics.density;
            int dpHeight = (int) (metrics.heightPixels / density);
            return Math.max(160, Math.min(320, (int) (dpHeight * 0.42f)));
        } catch (Throwable t) {
            return 220;
        }
    }

    public static String relativeTime(long ts) {
        // Integer division floors each bucket. Example: 90 minutes ago gives 5,400,000 ms, which
        // is at least one hour, so "1 小时前". A future timestamp gives a negative diff and "刚刚".
        long diff = System.currentTimeMillis() - ts;
        if (diff < 60000L) return "刚刚";
        if (diff < 3600000L) return (diff / 60000L) + " 分钟前";
        if (diff < 86400000L) return (diff / 3600000L) + " 小时前";
        return (diff / 86400000L) + " 天前";
    }

    public static String formatError(Throwable t) {
        if (t == null) return "未知错误";
        String m = t.getMessage();
        // Example output: "IOException：timeout"; the message part is omitted when it is null.
        return t.getClass().getSimpleName() + (m == null ? "" : "：" + m);
    }

    public static String describeError(Throwable t) {
        return formatError(t);
    }

    // ---- 生命周期 ----

    public final void reset() {
        // Returns to list mode and drops detail view references before rebuilding.
        selectedIndex = -1;
        selectedId = null;
        titleView = null;
        likeButton = null;
        commentsContainer = null;
        commentInput = null;
        render();
    }

    public boolean handleBack() {
        // Returns true when it consumed the back press by leaving the detail.
        if (selectedIndex >= 0) {
            reset();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // A full rebuild picks up stats and favorites that changed while the page was hidden.
        render();
    }

    public final void releasePlayer() {
        if (player != null) {
            // Release errors are ignored, and the field is cleared in either case.
            try { player.release(); } catch (Throwable ignored) { }
            player = null;
        }
    }

    public final void refreshItem(String itemId) {
        // Patches only when the finished item is the open detail and its views exist; loads for
        // other items leave an open detail alone. In list mode every finished load rebuilds the
        // whole list.
        if (commentsContainer != null) {
            if (selectedId != null && selectedId.equals(itemId)) updateSelected();
        } else render();
    }

    public final void updateSelected() {
        try {
            PointsApi.Article current = null;
            for (Iterator it = items.iterator(); it.hasNext();) {
                PointsApi.Article item = (PointsApi.Article) it.next();
                // Looks the item up again by selectedId, and the last match wins; if it is gone,
                // the page is fully re-rendered.
                if (item.slug != null && item.slug.equals(selectedId)) current = item;
            }
            if (current == null) {
                render();
                return;
            }
            if (titleView != null) titleView.setText(buildSummary(current));
            if (likeButton != null) {
                PointsApi.ViewStats st = (PointsApi.ViewStats) stats.get(current.slug);
                boolean liked = st != null && st.liked;
                likeButton.setText(liked ? "♥ 已赞" : "♥ 点赞");
                likeButton.setTextColor(liked ? UiKit.dangerColor : UiKit.textMutedColor);
            }
            renderCommentList(current.slug);
        } catch (Throwable t) {
            render();
        }
    }

}
