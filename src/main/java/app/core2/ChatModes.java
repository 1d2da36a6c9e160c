/*
 * Small pure helpers for the chat window: a null knowledge-base match means AI mode and any match
 * means FAQ, and counts wrap to 1 instead of overflowing.
 */
package app.core2;

/** 聊天窗的模式判定与计数逻辑. */
public abstract class ChatModes {

    public enum ChatMode { FAQ, AI }

    /** after 为 false 且问题非空白时返回 true. */
    public static boolean hasText(boolean after, String q) {
        return !after && q != null && !q.trim().isEmpty();
    }

    /** 计数加一，到 Integer.MAX_VALUE 时回到 1. */
    public static int nextCount(int cur) {
        return cur == Integer.MAX_VALUE ? 1 : cur + 1;
    }

    /** 有匹配时为 FAQ，否则为 AI. */
    public static ChatMode modeOf(KnowledgeBase.Match m) {
        return m == null ? ChatMode.AI : ChatMode.FAQ;
    }

    public static boolean isAiMode(KnowledgeBase.Match m) {
        return modeOf(m) == ChatMode.AI;
    }

    public static boolean differs(int prev, int cur) {
        return prev != cur;
    }
}
