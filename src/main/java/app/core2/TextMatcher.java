package app.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 关键词匹配：把用户问题与知识条目的关键词打分，挑最优条目。
 */
public abstract class TextMatcher {

    /** 把用户问题打分，挑得分最高的条目。 */
    public static KnowledgeBase.Match bestMatch(List<KnowledgeBase.Entry> entries, String question) {
        String q = normalize(question);
        if (q.isEmpty()) return null;
        KnowledgeBase.Match best = null;
        for (KnowledgeBase.Entry e : entries) {
            KnowledgeBase.Match m = scoreEntry(e, q);
            if (m == null) continue;
            if (best == null || m.score > best.score) best = m;
        }
        return best;
    }

    /**
     * 给单个条目打分：
     *   得分 = 命中关键词条数 × 10^5 + 命中关键词总字符数 × 10^2 + 同义词命中数 × 10 + 同义词总字符数
     * 只计两字以上的词；至少命中 1 个关键词，或至少命中 2 个同义词，否则返回 null。
     */
    public static KnowledgeBase.Match scoreEntry(KnowledgeBase.Entry e, String q) {
        int keyHits = 0, keyLen = 0, bestKeyLen = 0;
        String bestKey = null;
        for (String k : e.keywords) {
            String nk = normalize(k);
            if (nk.length() < 2) continue;
            if (indexOfWord(q, nk) < 0) continue;
            keyHits++;
            keyLen += nk.length();
            if (nk.length() > bestKeyLen) { bestKeyLen = nk.length(); bestKey = k; }
        }
        int altHits = 0, altLen = 0;
        for (String a : e.altKeywords) {
            String na = normalize(a);
            if (na.length() < 2) continue;
            if (indexOfWord(q, na) < 0) continue;
            altHits++;
            altLen += na.length();
            if (bestKey == null && na.length() > bestKeyLen) { bestKeyLen = na.length(); bestKey = a; }
        }
        if (keyHits == 0 && altHits < 2) return null;
        int score = keyHits * 100000 + keyLen * 100 + altHits * 10 + altLen;
        return new KnowledgeBase.Match(e, bestKey == null ? "" : bestKey, score, keyHits);
    }

    /** 相关推荐：关键词词边界命中 + 同 Tags + 相同 altQuestion 加权打分，取前 3。 */
    public static List<KnowledgeBase.Entry> relatedEntries(List<KnowledgeBase.Entry> entries, String question,
                                                           KnowledgeBase.Entry current) {
        String q = normalize(question);
        KnowledgeBase.Entry base;
        if (current != null) {
            base = current;
        } else {
            KnowledgeBase.Match m = bestMatch(entries, question);
            base = m == null ? null : m.entry;
        }

        StringBuilder sb = new StringBuilder(q).append('\u0001');
        if (base != null) {
            for (String k : base.keywords) sb.append(k).append('\u0001');
            sb.append(base.answer);
        }
        String hay = normalize(sb.toString());
        List<String> baseTags = base != null ? base.tags : Collections.<String>emptyList();
        String baseAlt = base != null ? base.altQuestion : "";

        final List<KnowledgeBase.Entry> cand = new ArrayList<KnowledgeBase.Entry>();
        final List<Integer> score = new ArrayList<Integer>();
        final List<Integer> alt = new ArrayList<Integer>();
        final List<Integer> idx = new ArrayList<Integer>();
        for (KnowledgeBase.Entry e : entries) {
            if (base != null && e == base) continue;
            int s = 0;
            for (String k : e.keywords) {
                String nk = normalize(k);
                if (nk.length() < 3 || indexOfWord(hay, nk) < 0) continue;
                s += 4;
            }
            for (String t : e.tags) if (baseTags.contains(t)) s += 6;
            boolean alike = !baseAlt.isEmpty() && baseAlt.equals(e.altQuestion);
            if (alike) s += 1;  // altQuestion 相同时小幅加分，权重低于标签
            cand.add(e); score.add(s); alt.add(alike ? 1 : 0); idx.add(e.index);
        }
        final List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < cand.size(); i++) order.add(i);
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                if (!score.get(b).equals(score.get(a))) return score.get(b) - score.get(a);
                if (!alt.get(b).equals(alt.get(a))) return alt.get(b) - alt.get(a);
                return idx.get(a) - idx.get(b);
            }
        });
        List<KnowledgeBase.Entry> out = new ArrayList<KnowledgeBase.Entry>();
        for (int i = 0; i < order.size() && out.size() < 3; i++) out.add(cand.get(order.get(i)));
        return out;
    }

    public static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0xFF01 && c <= 0xFF5E) c = (char) (c - 0xFEE0);
            if (c == 0x3000) continue; // 全角空格
            if (c >= 'A' && c <= 'Z') c = (char) (c + 32);
            boolean cjk = c >= 0x4E00 && c <= 0x9FFF;
            boolean keep = cjk || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '%';
            if (keep) sb.append(c);
        }
        String t = sb.toString();
        for (String sw : STOP_WORDS) t = t.replace(sw, "");
        return t;
    }

    public static final String[] STOP_WORDS = {
            "请问", "你好", "是多少", "是什么", "多少", "的", "了", "吗", "呢", "吧", "啊", "呀", "嘛"};

    public static boolean isDigit(char c) { return c >= '0' && c <= '9'; }
    public static boolean isLowerLetter(char c) { return c >= 'a' && c <= 'z'; }
    public static boolean isNumeric(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(isDigit(c) || c == '%')) return false;
        }
        return true;
    }

    /** 词边界搜索：数字词两端不能紧贴数字，字母词两端不能紧贴小写字母；中文不限定边界。 */
    public static int indexOfWord(String text, String word) {
        if (word.isEmpty()) return -1;
        boolean numeric = isNumeric(word);
        char first = word.charAt(0), last = word.charAt(word.length() - 1);
        for (int start = 0; start <= text.length() - word.length(); start++) {
            int i = text.indexOf(word, start);
            if (i < 0) return -1;
            int end = i + word.length();
            boolean leftBad, rightBad;
            if (numeric) {
                leftBad = isDigit(first) && i > 0 && isDigit(text.charAt(i - 1));
                rightBad = isDigit(last) && end < text.length() && isDigit(text.charAt(end));
            } else {
                leftBad = isLowerLetter(first) && i > 0 && isLowerLetter(text.charAt(i - 1));
                rightBad = isLowerLetter(last) && end < text.length() && isLowerLetter(text.charAt(end));
            }
            if (!leftBad && !rightBad) return i;
        }
        return -1;
    }
}
