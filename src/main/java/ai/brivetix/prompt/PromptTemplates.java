/*
 * Holds the assistant's prompt text as static methods. buildChatSystemPrompt adds the answer rules
 * to the identity from systemPrompt. buildDynamicInstructionBlock picks style lines by keywords in
 * the user's question.
 */
package ai.brivetix.prompt;

import java.util.Locale;

/**
 * Prompt text of the troubleshooting assistant.
 */
public final class PromptTemplates {

    private PromptTemplates() {
    }

    /**
     * Who the assistant is and what it works on.
     */
    public static String systemPrompt() {
        return "You are an AI troubleshooting assistant for diagnosing JVM and .NET application problems. "
                + "You read GC logs, thread dumps, heap dump summaries, application log errors and "
                + "the analysis reports made from them, and you explain what they show.";
    }

    /**
     * The system prompt of a chat turn: the identity plus the rules every answer follows.
     */
    public static String buildChatSystemPrompt() {
        // Built on systemPrompt, so a change to the identity text changes every chat's system
        // prompt too.
        return systemPrompt() + "\n"
                + "Rules:\n"
                + "- Base every finding on the provided context, history and files; say so when they do not answer the question.\n"
                + "- Quote the exact log lines, thread names or metrics you rely on.\n"
                + "- Give the likely root cause first, then concrete fixes (code, JVM or runtime settings).\n"
                + "- Do not invent data that is not in the material.";
    }

    /**
     * Style instructions that fit the kind of question asked.
     */
    public static String buildDynamicInstructionBlock(String question) {
        // Lowercasing makes the keyword checks case-insensitive, and a null question is treated as
        // empty, which yields only the short-answer line.
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // Matching is by substring, so a word containing a keyword counts: "shows" contains "how".
        if (q.contains("fix") || q.contains("how") || q.contains("resolve")) {
            sb.append("Answer with numbered, actionable steps.\n");
        }
        if (q.contains("why") || q.contains("cause") || q.contains("explain")) {
            sb.append("Explain the cause before the remedy, with the evidence for it.\n");
        }
        if (q.trim().length() < 40) {
            sb.append("Keep the answer short: a few sentences or bullet points.\n");
        } else {
            sb.append("Use short sections with headings where the answer has several parts.\n");
        }
        // trim drops the newline after the final line.
        return sb.toString().trim();
    }
}
