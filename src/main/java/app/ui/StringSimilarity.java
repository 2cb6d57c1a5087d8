package app.ui;

import java.util.Locale;

/**
 * Similarity of two strings from their edit distance, ignoring case: 1 for equal strings, 0 for
 * strings with nothing in common. A null counts as an empty string.
 */
public final class StringSimilarity {

    private StringSimilarity() {
    }

    /**
     * (length of the longer - edit distance) / length of the longer, e.g. "abcd" and "abce" give
     * 0.75. Two empty strings give 1.
     */
    public static double similarity(String s1, String s2) {
        String longer = s1 == null ? "" : s1.toLowerCase(Locale.ROOT);
        String shorter = s2 == null ? "" : s2.toLowerCase(Locale.ROOT);
        if (longer.length() < shorter.length()) {
            String swap = longer;
            longer = shorter;
            shorter = swap;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0;
        }
        return (longerLength - editDistance(longer, shorter)) / (double) longerLength;
    }

    /**
     * Levenshtein distance: the fewest single-character insertions, deletions and substitutions
     * that turn one string into the other.
     */
    private static int editDistance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int j = 0; j <= s2.length(); j++) {
            costs[j] = j;
        }
        for (int i = 1; i <= s1.length(); i++) {
            int previousDiagonal = costs[0];
            costs[0] = i;
            for (int j = 1; j <= s2.length(); j++) {
                int above = costs[j];
                int substitution = previousDiagonal + (s1.charAt(i - 1) == s2.charAt(j - 1) ? 0 : 1);
                costs[j] = Math.min(Math.min(costs[j - 1] + 1, above + 1), substitution);
                previousDiagonal = above;
            }
        }
        return costs[s2.length()];
    }
}
