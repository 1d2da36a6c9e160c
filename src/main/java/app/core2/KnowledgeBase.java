/*
 * Turns knowledge-base JSON into immutable Q&A entries, a fallback reply and a fixed information
 * block. parse reads short keys per entry and builds Entry objects whose index is their position,
 * and any runtime failure yields an empty base. search and related hand the entry list to
 * TextMatcher for keyword scoring. extractAddresses pulls distinct 0x addresses out of answer
 * text.
 */
package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 解析后的知识库。 */
public final class KnowledgeBase {

    /**
     * Texts and their links live in parallel lists: items with itemLinks, and downloads with
     * downloadLinks. addPairs always appends to both lists of a pair together, so the same index
     * refers to one text and its link.
     */
    public static final class Category {
        public final String title;
        public final List<String> items = new ArrayList<String>();
        public final List<String> itemLinks = new ArrayList<String>();
        public final List<String> downloads = new ArrayList<String>();
        public final List<String> downloadLinks = new ArrayList<String>();

        public Category(String title) {
            this.title = title == null ? "合约地址（点一下复制）" : title;
        }
    }

    /**
     * index is the entry's position among the parsed entries and breaks ties in related-entry
     * ordering. priority comes from the "n" key.
     */
    public static final class Entry {
        public final int index;
        public final int priority;
        public final String question;
        public final String altQuestion;
        public final List<String> keywords;
        public final List<String> altKeywords;
        public final List<String> tags;
        public final String answer;
        public final List<String> questionLinks;
        public final List<String> answerLinks;

        /**
         * The list arguments must be non-null, because Collections.unmodifiableList rejects null.
         * Null strings are stored as "".
         */
        public Entry(int index, int priority, String question, String altQuestion,
                     List<String> keywords, List<String> altKeywords, List<String> tags,
                     String answer, List<String> questionLinks, List<String> answerLinks) {
            this.index = index;
            this.priority = priority;
            this.question = question == null ? "" : question;
            this.altQuestion = altQuestion == null ? "" : altQuestion;
            this.keywords = Collections.unmodifiableList(keywords);
            this.altKeywords = Collections.unmodifiableList(altKeywords);
            this.tags = Collections.unmodifiableList(tags);
            this.answer = answer == null ? "" : answer;
            this.questionLinks = Collections.unmodifiableList(questionLinks);
            this.answerLinks = Collections.unmodifiableList(answerLinks);
        }
    }

    /**
     * score and matchCount come from TextMatcher.scoreEntry, where matchCount is the number of
     * primary keywords hit.
     */
    public static final class Match {
        public final Entry entry;
        /** 命中的最长关键词。 */
        public final String matchedText;
        public final int score;
        public final int matchCount;

        public Match(Entry entry, String matchedText, int score, int matchCount) {
            this.entry = entry;
            this.matchedText = matchedText;
            this.score = score;
            this.matchCount = matchCount;
        }
    }

    public final List<Entry> entries;
    public final String fallback;
    /** 固定信息块（合约地址等）。 */
    public final Category fixed;

    /**
     * A null or empty fallback is replaced with the built-in reply, and a null fixed block with a
     * default-titled Category, so getFixed never returns null.
     */
    public KnowledgeBase(List<Entry> entries, String fallback, Category fixed) {
        this.entries = Collections.unmodifiableList(entries);
        this.fallback = fallback == null || fallback.isEmpty()
                ? "这个问题我还没收录。可以问我：合约地址、DEX 池、质押池、先锋池、销毁地址、MCAT、年化、锁仓加成、手续费分配、数据多久更新。"
                : fallback;
        this.fixed = fixed != null ? fixed : new Category(null);
    }

    public Category getFixed() {
        return fixed;
    }

    public static KnowledgeBase empty() {
        return new KnowledgeBase(new ArrayList<Entry>(), null, null);
    }

    /** 解析知识库 JSON 文本，失败返回空库。 */
    public static KnowledgeBase parse(String json) {
        // Any RuntimeException during parsing returns an empty base instead of failing. A root
        // that is not an object also gives an empty base.
        try {
            Map<String, Object> root = Json.asMap(Json.parse(json));
            if (root == null) return empty();

            List<Entry> entries = new ArrayList<Entry>();
            List<Object> ents = Json.asList(root.get("entries"));
            if (ents != null) {
                for (Object o : ents) {
                    Map<String, Object> e = Json.asMap(o);
                    // Non-map entries are skipped before an index is assigned, so indexes stay
                    // consecutive from 0.
                    if (e == null) continue;
                    Object nv = e.get("n");
                    // A missing or non-numeric "n" gives priority 0, and fractional numbers are
                    // truncated.
                    int n = nv instanceof Number ? ((Number) nv).intValue() : 0;
                    // The keys map as follows: "t" to question, "g" to altQuestion, "k" to
                    // keywords, "k2" to altKeywords, "tp" to tags and "a" to answer. Each object
                    // in "links" contributes its "t" value to the question links and its "u" value
                    // to the answer links.
                    entries.add(new Entry(
                            entries.size(),
                            n,
                            Json.asString(e.get("t")),
                            Json.asString(e.get("g")),
                            toStringList(e.get("k")),
                            toStringList(e.get("k2")),
                            toStringList(e.get("tp")),
                            Json.asString(e.get("a")),
                            collectLinks(e, "t"),
                            collectLinks(e, "u")));
                }
            }
            return new KnowledgeBase(entries, Json.asString(root.get("fallback")), parseSection(root.get("fixed")));
        } catch (RuntimeException ignore) {
            return empty();
        }
    }

    /**
     * Returns null for a non-map, and the constructor then substitutes the default Category.
     */
    public static Category parseSection(Object o) {
        Map<String, Object> m = Json.asMap(o);
        if (m == null) return null;
        Category c = new Category(Json.asString(m.get("title")));
        addPairs(c.items, c.itemLinks, Json.asList(m.get("items")));
        addPairs(c.downloads, c.downloadLinks, Json.asList(m.get("downloads")));
        return c;
    }

    /**
     * Null and blank strings are dropped, while kept strings stay untrimmed.
     */
    public static List<String> toStringList(Object o) {
        List<String> out = new ArrayList<String>();
        List<Object> arr = Json.asList(o);
        if (arr == null) return out;
        for (Object v : arr) {
            String s = Json.asString(v);
            if (s != null && !s.trim().isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Adds one value per map in "links", whatever Json.asString gives for a missing field. The "t"
     * and "u" lists therefore stay the same length and aligned.
     */
    public static List<String> collectLinks(Map<String, Object> e, String field) {
        List<String> out = new ArrayList<String>();
        List<Object> links = Json.asList(e.get("links"));
        if (links == null) return out;
        for (Object o : links) {
            Map<String, Object> m = Json.asMap(o);
            if (m == null) continue;
            out.add(Json.asString(m.get(field)));
        }
        return out;
    }

    /**
     * Each pair must be a list of at least two elements, and extra elements are ignored. Anything
     * shorter or not a list is skipped, so both lists stay aligned.
     */
    public static void addPairs(List<String> texts, List<String> links, List<Object> pairs) {
        if (pairs == null) return;
        for (Object o : pairs) {
            List<Object> p = Json.asList(o);
            if (p == null || p.size() < 2) continue;
            texts.add(Json.asString(p.get(0)));
            links.add(Json.asString(p.get(1)));
        }
    }

    /** 关键词打分，返回最佳匹配。 */
    public Match search(String question) {
        return TextMatcher.bestMatch(entries, question);
    }

    /** 相关推荐。 */
    public List<Entry> related(String question, Entry current) {
        return TextMatcher.relatedEntries(entries, question, current);
    }

    /**
     * Scans for "0x" or "0X" and counts the hex digits that follow. A run of exactly 40 is kept:
     * 40 digits give one address, while 39 or 41 give nothing. Setting i to j skips past the run,
     * and the LinkedHashSet drops repeats while keeping first-seen order.
     */
    public static List<String> extractAddresses(String answer) {
        Set<String> out = new LinkedHashSet<String>();
        if (answer == null) return new ArrayList<String>();
        for (int i = 0; i < answer.length(); i++) {
            if (answer.charAt(i) != '0' || i + 1 >= answer.length()
                    || !(answer.charAt(i + 1) == 'x' || answer.charAt(i + 1) == 'X')) {
                continue;
            }
            int j = i + 2;
            while (j < answer.length() && isHexDigit(answer.charAt(j))) j++;
            if (j - (i + 2) == 40) out.add(answer.substring(i, j));
            i = j;
        }
        return new ArrayList<String>(out);
    }

    public static boolean isHexDigit(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
