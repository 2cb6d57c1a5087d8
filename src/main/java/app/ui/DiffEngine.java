/*
 * Computes a character diff between two strings. diff trims the shared prefix and suffix and emits
 * them as EQUAL parts. The middle goes to diffMiddle, which runs Myers' forward search and saves a
 * copy of the diagonal array at every step. It then walks those copies backwards to emit
 * one-character edits. cleanupMerge folds them into runs. Every helper appends to the one list
 * diff passes in, so the order of calls decides the order of the output.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Character diff between two texts: the shortest edit script (Myers' O(ND) algorithm) between
 * the part the texts do not share at their start and end. DELETE marks text only in the first
 * text, INSERT text only in the second, EQUAL text in both.
 */
public class DiffEngine {

    /**
     * Above this many edits the middle part is reported as one deletion and one insertion.
     */
    private static final int MAX_EDITS = 2000;

    public enum DiffOperation {
        INSERT, DELETE, EQUAL
    }

    public static class Diff {
        public DiffOperation operation;
        public String text;

        public Diff(DiffOperation operation, String text) {
            this.operation = operation;
            this.text = text;
        }

        @Override
        public String toString() {
            return operation + "(\"" + text + "\")";
        }
    }

    /**
     * Null inputs count as empty. Example: "cat" vs "cut" gives prefix "c", suffix "t" and middle
     * "a" vs "u". The output is EQUAL("c"), DELETE("a"), INSERT("u"), EQUAL("t").
     */
    public LinkedList<Diff> diff(String text1, String text2) {
        if (text1 == null) {
            text1 = "";
        }
        if (text2 == null) {
            text2 = "";
        }
        final LinkedList<Diff> diffs = new LinkedList<>();
        int prefix = 0;
        final int minLength = Math.min(text1.length(), text2.length());
        while (prefix < minLength && text1.charAt(prefix) == text2.charAt(prefix)) {
            prefix++;
        }
        int suffix = 0;
        // The bound minLength - prefix keeps the suffix from overlapping the prefix. Example: "aa"
        // vs "aaa" gives prefix 2 and suffix 0, so the middle is "" vs "a" and the result is a
        // single INSERT("a").
        while (suffix < minLength - prefix
                && text1.charAt(text1.length() - 1 - suffix) == text2.charAt(text2.length() - 1 - suffix)) {
            suffix++;
        }
        if (prefix > 0) {
            diffs.add(new Diff(DiffOperation.EQUAL, text1.substring(0, prefix)));
        }
        diffMiddle(text1.substring(prefix, text1.length() - suffix),
                text2.substring(prefix, text2.length() - suffix), diffs);
        if (suffix > 0) {
            diffs.add(new Diff(DiffOperation.EQUAL, text1.substring(text1.length() - suffix)));
        }
        cleanupMerge(diffs);
        return diffs;
    }

    private void diffMiddle(String a, String b, LinkedList<Diff> diffs) {
        final int n = a.length();
        final int m = b.length();
        if (n == 0 && m == 0) {
            return;
        }
        // When one side is empty there is nothing to search, so the result is a single deletion or
        // a single insertion.
        if (n == 0 || m == 0) {
            addBoth(a, b, diffs);
            return;
        }
        // n + m edits always suffice, so the search never needs more steps. With the offset of
        // max+1, diagonals -max-1..max+1 map to indices 0..2max+2.
        final int max = n + m;
        final int offset = max + 1;
        int[] v = new int[2 * max + 3];
        final List<int[]> trace = new ArrayList<>();
        int found = -1;
        for (int d = 0; d <= max && d <= MAX_EDITS; d++) {
            // Only the diagonals step d can come from are kept: -d-1 .. d+1.
            trace.add(Arrays.copyOfRange(v, offset - d - 1, offset + d + 2));
            // The copy above is taken before this step writes to v. So trace.get(d) holds the ends
            // reached after step d-1, with diagonal k stored at index k+d+1.
            for (int k = -d; k <= d; k += 2) {
                int x;
                // Moving down from diagonal k+1 keeps x and is an insertion. Moving right from k-1
                // adds 1 to x and is a deletion. The move taken is the one that reaches further
                // along a.
                if (k == -d || (k != d && v[offset + k - 1] < v[offset + k + 1])) {
                    x = v[offset + k + 1];
                } else {
                    x = v[offset + k - 1] + 1;
                }
                int y = x - k;
                while (x < n && y < m && a.charAt(x) == b.charAt(y)) {
                    x++;
                    y++;
                }
                v[offset + k] = x;
                // Reaching the end of both strings at step d makes d the smallest number of edits.
                if (x >= n && y >= m) {
                    found = d;
                    break;
                }
            }
            if (found >= 0) {
                break;
            }
        }
        if (found < 0) {
            addBoth(a, b, diffs);
            return;
        }
        // Walk the trace back from the end, collecting the edit script in reverse.
        final LinkedList<Diff> reversed = new LinkedList<>();
        int x = n;
        int y = m;
        // Each step undoes exactly one edit. It repeats the forward choice of predecessor diagonal
        // on that step's saved copy, so the path found is the one the search took.
        for (int d = found; d > 0; d--) {
            final int[] prev = trace.get(d);
            final int k = x - y;
            final int prevK;
            if (k == -d || (k != d && prev[k - 1 + d + 1] < prev[k + 1 + d + 1])) {
                prevK = k + 1;
            } else {
                prevK = k - 1;
            }
            final int prevX = prev[prevK + d + 1];
            final int prevY = prevX - prevK;
            // The diagonal (equal characters) that followed the edit of this step.
            while (x > prevX && y > prevY) {
                x--;
                y--;
                reversed.addFirst(new Diff(DiffOperation.EQUAL, a.substring(x, x + 1)));
            }
            // Coming from k+1 means y advanced, so b's character at prevY was inserted. Otherwise
            // a's character at prevX was deleted.
            if (prevK == k + 1) {
                reversed.addFirst(new Diff(DiffOperation.INSERT, b.substring(prevY, prevY + 1)));
            } else {
                reversed.addFirst(new Diff(DiffOperation.DELETE, a.substring(prevX, prevX + 1)));
            }
            x = prevX;
            y = prevY;
        }
        // After step 0 only the first snake is left, and there x equals y.
        if (x > 0) {
            reversed.addFirst(new Diff(DiffOperation.EQUAL, a.substring(0, x)));
        }
        diffs.addAll(reversed);
    }

    /**
     * Deletion always comes before insertion, and an empty side adds nothing.
     */
    private static void addBoth(String a, String b, LinkedList<Diff> diffs) {
        if (a.length() > 0) {
            diffs.add(new Diff(DiffOperation.DELETE, a));
        }
        if (b.length() > 0) {
            diffs.add(new Diff(DiffOperation.INSERT, b));
        }
    }

    /**
     * Drops empty diffs and joins neighbours of the same operation; in a run of changes between
     * two equal parts the deletion comes before the insertion.
     */
    public void cleanupMerge(LinkedList<Diff> diffs) {
        final LinkedList<Diff> merged = new LinkedList<>();
        final StringBuilder deleted = new StringBuilder();
        final StringBuilder inserted = new StringBuilder();
        final Iterator<Diff> it = diffs.iterator();
        while (it.hasNext()) {
            final Diff diff = it.next();
            // Empty or null texts are dropped, so they never split a run.
            if (diff.text == null || diff.text.length() == 0) {
                continue;
            }
            if (diff.operation == DiffOperation.DELETE) {
                deleted.append(diff.text);
            } else if (diff.operation == DiffOperation.INSERT) {
                inserted.append(diff.text);
            } else {
                // Flushing at each EQUAL keeps any run of changes as one DELETE followed by one
                // INSERT. Consecutive EQUALs are then joined into one.
                flushChanges(merged, deleted, inserted);
                if (!merged.isEmpty() && merged.getLast().operation == DiffOperation.EQUAL) {
                    merged.getLast().text += diff.text;
                } else {
                    merged.add(new Diff(DiffOperation.EQUAL, diff.text));
                }
            }
        }
        flushChanges(merged, deleted, inserted);
        // The list is refilled in place, so the caller's reference sees the merged result.
        diffs.clear();
        diffs.addAll(merged);
    }

    private static void flushChanges(LinkedList<Diff> merged, StringBuilder deleted, StringBuilder inserted) {
        if (deleted.length() > 0) {
            merged.add(new Diff(DiffOperation.DELETE, deleted.toString()));
            // Clearing the buffer lets it collect the next run of changes.
            deleted.setLength(0);
        }
        if (inserted.length() > 0) {
            merged.add(new Diff(DiffOperation.INSERT, inserted.toString()));
            inserted.setLength(0);
        }
    }
}
