/*
 * Parses JSON responses from the points endpoints into Article, ViewStats, LikeResult and Comment
 * objects, and builds the request URLs with URL-encoded parameters. Every parser catches all
 * Throwables and returns what it has built so far, so callers never see an exception. parseFeed
 * and parseArticleList only delegate to parseArticles. Counters in ViewStats and LikeResult use -1
 * to mean the field was absent.
 */
package app.core2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PointsApi {

    public static List parseFeed(String json) {
        return parseArticles(json);
    }

    public static List parseArticleList(String json) {
        return parseArticles(json);
    }

    public static List parseArticles(String json) {
        List out = new ArrayList();
        if (json == null || json.isEmpty()) {
            return out;
        }
        // If an exception happens partway through, the articles parsed before it are still
        // returned.
        try {
            Object root = Json.parse(json);
            List list = Json.asList(root);
            if (list == null) {
                return out;
            }
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                Map m = Json.asMap(item);
                if (m == null) {
                    continue;
                }
                Article a = new Article();
                String kind = Json.asString(m.get("kind"));
                a.kind = kind == null || kind.isEmpty() ? "article" : kind;
                a.slug = Json.asString(m.get("slug"));
                a.title = Json.asString(m.get("title"));
                a.summary = Json.asString(m.get("summary"));
                a.cover = Json.asString(m.get("cover"));
                a.source = Json.asString(m.get("source"));
                a.video = Json.asString(m.get("video"));
                Object dur = m.get("durationSec");
                // A non-numeric or missing duration becomes 0, and durationLabel then returns
                // null.
                a.durationSec = dur instanceof Number ? ((Number) dur).intValue() : 0;
                // Items without slug or title are dropped after their fields are read.
                if (a.slug == null || a.title == null) {
                    continue;
                }
                List blocks = Json.asList(m.get("blocks"));
                if (blocks != null) {
                    for (int j = 0; j < blocks.size(); j++) {
                        Map b = Json.asMap(blocks.get(j));
                        if (b == null) {
                            continue;
                        }
                        Block bb = new Block();
                        bb.type = Json.asString(b.get("t"));
                        bb.text = Json.asString(b.get("x"));
                        bb.key = Json.asString(b.get("k"));
                        bb.value = Json.asString(b.get("v"));
                        // Blocks with no "t" type are dropped; the other block fields may be null.
                        if (bb.type != null) {
                            a.blocks.add(bb);
                        }
                    }
                }
                out.add(a);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static ViewStats parseViewStats(String json) {
        ViewStats s = new ViewStats();
        if (json == null || json.isEmpty()) {
            return s;
        }
        try {
            Object root = Json.parse(json);
            Map m = Json.asMap(root);
            if (m == null) {
                return s;
            }
            Object v = m.get("views");
            if (v instanceof Number) {
                s.views = ((Number) v).intValue();
            }
            Object l = m.get("likes");
            if (l instanceof Number) {
                s.likes = ((Number) l).intValue();
            }
            Object lk = m.get("liked");
            // Accepts a Boolean true or the text "true"; a missing key gives "null" and so false.
            s.liked = Boolean.TRUE.equals(lk) || "true".equals(String.valueOf(lk));
        } catch (Throwable ignored) {
        }
        return s;
    }

    public static LikeResult parseLikeResult(String json) {
        LikeResult r = new LikeResult();
        if (json == null || json.isEmpty()) {
            r.reason = "服务端没有返回内容";
            return r;
        }
        try {
            Object root = Json.parse(json);
            Map m = Json.asMap(root);
            if (m == null) {
                r.reason = "服务端返回的不是有效数据";
                return r;
            }
            Object ok = m.get("ok");
            r.ok = Boolean.TRUE.equals(ok) || "true".equals(String.valueOf(ok));
            r.reason = Json.asString(m.get("reason"));
            Object rl = m.get("rateLimited");
            r.rateLimited = Boolean.TRUE.equals(rl) || "true".equals(String.valueOf(rl));
            Object l = m.get("likes");
            if (l instanceof Number) {
                r.likeCount = ((Number) l).intValue();
            }
            Object vw = m.get("views");
            if (vw instanceof Number) {
                r.viewCount = ((Number) vw).intValue();
            }
            // A rejection with no reason gets a default message, so reason is never empty when ok
            // is false.
            if (!r.ok && (r.reason == null || r.reason.isEmpty())) {
                r.reason = "服务端拒绝了这次提交";
            }
        } catch (Throwable t) {
            r.ok = false;
            r.reason = "返回内容无法解析（" + t.getClass().getSimpleName() + "）";
        }
        return r;
    }

    public static String encode(String s) {
        // Form encoding turns spaces into '+'; null is encoded as an empty string.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Throwable ignore) { return s == null ? "" : s; }
    }
    public static String likeUrl(String slug, String iid) {
        return "https://demo.example/api/points/like?article=" + encode(slug) + "&iid=" + encode(iid);
    }
    public static String viewUrl(String slug) {
        return "https://demo.example/api/points/view?article=" + encode(slug);
    }
    public static String commentUrl(String slug, String iid, String text) {
        return "https://demo.example/api/points/comment?article=" + encode(slug) + "&iid=" + encode(iid) + "&text=" + encode(text);
    }
    public static String commentsUrl(String slug, int limit, String iid) {
        // limit is clamped to at least 1, e.g. 0 or -3 sends n=1.
        String u = "https://demo.example/api/points/comments?article=" + encode(slug) + "&n=" + Math.max(1, limit);
        if (iid != null && !iid.isEmpty()) u += "&iid=" + encode(iid);
        return u;
    }

    public static List parseComments(String json) {
        List out = new ArrayList();
        if (json == null || json.isEmpty()) return out;
        try {
            Object root = Json.parse(json);
            Map m = Json.asMap(root);
            if (m == null) return out;
            List comments = Json.asList(m.get("comments"));
            if (comments == null) return out;
            for (int i = 0; i < comments.size(); i++) {
                Map c = Json.asMap(comments.get(i));
                if (c == null) continue;
                Comment cc = new Comment();
                cc.user = Json.asString(c.get("user"));
                cc.body = Json.asString(c.get("text"));
                Object ts = c.get("ts");
                cc.timestamp = ts instanceof Number ? ((Number) ts).longValue() : 0;
                // Comments with empty text are dropped; a missing timestamp becomes 0.
                if (cc.body != null && !cc.body.isEmpty()) out.add(cc);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static final class Article {
        public String slug; public String kind = "article"; public String title; public String summary;
        public String cover; public String source; public String video; public int durationSec;
        public final List blocks = new ArrayList();

        /**
         * Counts the characters in text, key and value across all blocks.
         */
        public int textLength() {
            int n = 0;
            for (int i = 0; i < blocks.size(); i++) {
                Block b = (Block) blocks.get(i);
                if (b.text != null) n += b.text.length();
                if (b.key != null) n += b.key.length();
                if (b.value != null) n += b.value.length();
            }
            return n;
        }

        /** Duration as m:ss, or null when no duration is known. */
        public String durationLabel() {
            if (durationSec <= 0) return null;
            // Example: 125 s gives m = 2, s = 5, so "2:05".
            int m = durationSec / 60, s = durationSec % 60;
            return m + ":" + (s < 10 ? "0" : "") + s;
        }

        public boolean isVideo() { return "video".equals(kind); }

        /** Estimated reading minutes at about 350 characters per minute, at least 1. */
        public int readMinutes() {
            // Example: 1000 characters gives 2.86, which rounds to 3; 100 characters rounds to 0
            // and is raised to 1.
            return Math.max(1, (int) Math.round(textLength() / 350.0));
        }
    }

    public static final class Block { public String type, text, key, value; }
    public static final class Comment { public String user, body; public long timestamp; }

    public static final class ViewStats {
        /**
         * -1 means the server did not report the count; hasViews and hasLikes check for this.
         */
        public int views = -1;
        public int likes = -1;
        public boolean liked;

        public boolean hasViews() { return views >= 0; }
        public boolean hasLikes() { return likes >= 0; }
    }
    public static final class LikeResult {
        public boolean ok;
        public String reason;
        public boolean rateLimited;
        /**
         * Stay -1 unless the response carries numeric likes and views.
         */
        public int likeCount = -1;
        public int viewCount = -1;
    }
}
