package app.ui;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;

import java.util.LinkedList;

public class DiffSpanBuilder {

  /**
   * Uses fixed green for additions and red for deletions, strikes deletions through and dims equal
   * text between newlines. baseColorResId is passed straight through as eqColor.
   */
  public static SpannableStringBuilder buildDiffSpannable(String newLyrics, String oldLyrics, int baseColorResId) {
    return buildDiffSpannable(newLyrics, oldLyrics, Color.parseColor("#19c587"),
        Color.parseColor("#fc0052"), baseColorResId, false, true, true, false, null);
  }

  /**
   * Builds a {@link SpannableStringBuilder} instance that contains the differences between the
   * two strings passed in
   *
   * @param updatedText The text that will be added to the string builder
   * @param origText    The text that will be compared to updatedText
   * @param addColor    The color for text that should be added.
   * @param delColor    The color for text that should be removed.
   * @param eqColor     The color for text that is equal between origText and updatedText
   * @param underlineInsert Whether text inserted should be underlined
   * @param strikethroughDel Whether text deleted should be struck through
   * @param highlightNewlineEq Whether text between two newlines should be highlighted
   * @param showParagraphMark Whether paragraph marks for newline characters should be shown
   * @return the built text, or null if building it failed
   */
  public static SpannableStringBuilder buildDiffSpannable(String updatedText, String origText,
      int addColor, int delColor, int eqColor, boolean underlineInsert, boolean strikethroughDel,
      boolean highlightNewlineEq, boolean showParagraphMark, Typeface typeface) {
    try {
      SpannableStringBuilder builder;

      DiffEngine de = new DiffEngine();
      LinkedList<DiffEngine.Diff> diffs = de.diff(updatedText, origText);

      // Merges before building, so adjacent diffs of the same kind become one span.
      de.cleanupMerge(diffs);
      builder = new SpannableStringBuilder();

      int diffStart = 0;
      for (DiffEngine.Diff diff : diffs) {
        String diffText = diff.text;
        // A paragraph mark goes before each newline, and diffLength is taken afterwards so spans
        // cover the marks. For example, "a\nb" becomes 4 characters.
        if (showParagraphMark) {
          diffText = diffText.replace("\n", "\u00b6\n");
        }
        int diffLength = diffText.length();
        // add the new text
        builder.append(diffText);
        if (diff.operation.equals(DiffEngine.DiffOperation.INSERT)) {
          builder.setSpan(new ForegroundColorSpan(addColor), diffStart, diffStart + diffLength,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          // Inserts made only of spaces are always underlined, since color alone would not show
          // them.
          if (underlineInsert || diffText.matches("[ ]*")) {
            builder.setSpan(new UnderlineSpan(), diffStart, diffStart + diffLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        } else {
          if (diff.operation.equals(DiffEngine.DiffOperation.DELETE)) {
            builder.setSpan(new ForegroundColorSpan(delColor), diffStart, diffStart + diffLength,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (strikethroughDel) {
              // Deletions made only of characters from this class get color but no strikethrough.
              // The "!-." part is a range covering '!' through '.'.
              if (!diffText.matches("[',;:?!-.\n]*")) {
                builder.setSpan(new StrikethroughSpan(), diffStart, diffStart + diffLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
              }
            }
          } else if (highlightNewlineEq) {
            if (diff.operation.equals(DiffEngine.DiffOperation.EQUAL)) {
              boolean isEndNewline = false;
              int diffIdx = diffs.indexOf(diff);
              int spanStart = -1;
              int spanEnd = -1;
              // Dimming starts at the beginning of this diff when it is the first diff or the
              // previous non-empty diff ends with a newline. Otherwise it starts at the first
              // newline inside the diff.
              if (diffIdx == 0) {
                spanStart = 0;
              } else {
                int prevNonEmptyDiffIdx = diffIdx - 1;
                while (prevNonEmptyDiffIdx > 0
                    && diffs.get(prevNonEmptyDiffIdx).text.length() == 0) {
                  prevNonEmptyDiffIdx--;
                }
                if (prevNonEmptyDiffIdx > -1 && diffs.get(prevNonEmptyDiffIdx).text.length() > 0
                    && diffs.get(prevNonEmptyDiffIdx).text
                    .charAt(diffs.get(prevNonEmptyDiffIdx).text.length() - 1)
                    == '\n') {
                  spanStart = 0;
                }
              }

              // If the next non-empty diff begins with a newline, the text after this diff's last
              // newline is dimmed up to its end.
              if (diffIdx != diffs.size() - 1) {
                int nextNonEmptyDiffIdx = diffIdx + 1;
                while (nextNonEmptyDiffIdx < diffs.size()
                    && diffs.get(nextNonEmptyDiffIdx).text.length() == 0) {
                  nextNonEmptyDiffIdx++;
                }
                DiffEngine.Diff nextDiff = diffs.get(nextNonEmptyDiffIdx);
                if (nextDiff.text.length() > 0 && nextDiff.text.charAt(0) == '\n') {
                  isEndNewline = true;
                }
              }

              // Each dimmed span runs from one newline to the next, both included. For "x\nab\ny"
              // with no neighbouring newlines, the span covers indexes 1 to 4, that is "\nab\n".
              for (int i = 0; i < diffText.length(); i++) {
                if (diffText.length() > 0 && diffText.charAt(i) == '\n') {
                  if (spanStart == -1) {
                    spanStart = i;
                  } else {
                    spanEnd = i;
                  }
                }
                if (spanStart != -1) {
                  if (spanEnd != -1 ||
                      (i == diffText.length() - 1
                          && (isEndNewline || diffIdx == diffs.size() - 1))) {
                    if (spanEnd == -1) {
                      spanEnd = i;
                      isEndNewline = false;
                    }
                    builder.setSpan(new ForegroundColorSpan(
                            UiUtils.withAlpha(eqColor, .3f)), diffStart + spanStart, diffStart + spanEnd + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next span starts right after the closing newline, so spans never share a
                    // character.
                    spanStart = spanEnd + 1;
                    spanEnd = -1;
                  }
                }
              }
            }
          }
        }
        diffStart += diffLength;
      }

      if (typeface != null) {
        // diffStart equals the builder length here, so the typeface covers all the text.
        builder.setSpan(new TypefaceSpan(typeface), 0, diffStart,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      return builder;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

}
