/*
 * Static text helpers: case changes, query parsing, truncation, URL encoding, HTML-to-Spanned
 * conversion and measured line wrapping. wrapText turns newlines into a marker so they can force
 * line ends. It cuts over-wide words with splitToFit and builds lines through appendWord, which
 * edits the same finished-lines and current-line lists that wrapText owns.
 */
package app.ui;

import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StringHelper {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final Pattern SCRIPT_OPEN_PATTERN = Pattern.compile("<SCRIPT>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SCRIPT_CLOSE_PATTERN = Pattern.compile("</SCRIPT>",
            Pattern.CASE_INSENSITIVE);

    /**
     * Upper-cases only the first char and lower-cases the rest, using the default locale, so
     * "mcDONALD" becomes "Mcdonald". Null or empty input is returned as is.
     */
    public static String capitalize(String string) {
        if(isBlank(string)) {
            return string;
        }
        return (string.substring(0,1).toUpperCase(Locale.getDefault())
                + string.substring(1).toLowerCase(Locale.getDefault()));
    }

    /**
     * Capitalize a title, where all the words are capitalized
     * @param string Input
     * @return A string where words are capitalized
     */
    public static String toTitleCase(String string) {
        if(isBlank(string)) {
            return string;
        }
        // Splitting on single spaces keeps empty words for doubled spaces, so "a  b" becomes "A
        // B". Trailing spaces are lost, because split drops trailing empty strings.
        String[] words = string.split(" ");
        StringBuilder builder = new StringBuilder();
        // A string of only spaces splits into no words, so it is returned unchanged.
        if(words.length == 0) {
            return string;
        }
        for(int i = 0; i < words.length; i++) {
            builder.append(capitalize(words[i])).append(' ');
        }
        if(builder.length() == 0) {
            return string;
        }
        builder.deleteCharAt(builder.length() - 1);
        return builder.toString();
    }

    /**
     * Values are grouped under each decoded name in order of appearance, so "x?a=1&a=2&b" gives
     * a=[1,2] and b=[""]. Only the text between the first and second '?' is read. A URL without
     * '?' gives an empty map.
     */
    public static Map<String, List<String>> parseQuery(String url){
        try {
            Map<String, List<String>> query_pairs = new HashMap<>();

            String[] parts = url.split("\\?");
            if(parts.length > 1) {
                String[] pairs = parts[1].split("&");
                for (String pair : pairs) {
                    String[] idx = pair.split("=", 2);

                    String param = URLDecoder.decode(idx[0], "UTF-8");
                    String value = "";
                    if (idx.length > 1) {
                        value = URLDecoder.decode(idx[1], "UTF-8");
                    }

                    List<String> param_value_list = query_pairs.get(param);
                    if (param_value_list == null) {
                        param_value_list = new ArrayList<>();
                        query_pairs.put(param, param_value_list);
                    }
                    param_value_list.add(value);
                }
            }
            return query_pairs;
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 support is required of every Java platform, so the encoding exception is
            // treated as impossible.
            throw new AssertionError(ex);
        }
    }

    /**
     * A negative limit gives "". Null or empty input is returned unchanged, and the cut counts
     * chars.
     */
    public static String truncate(String s, int maxLength) {
        if (maxLength < 0) {
            return "";
        }
        if (!TextUtils.isEmpty(s) && s.length() > maxLength) {
            s = s.substring(0, maxLength);
        }

        return s;
    }

    public static boolean isBlank(String theStr) {
        return TextUtils.isEmpty(theStr);
    }

    /**
     * Uses form encoding, so spaces become '+'. Null input gives null.
     */
    public static String urlEncode(String str) {
        if (str != null) {
            try {
                return URLEncoder.encode(str, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        // The flag-taking overload is used when UiUtils.isApiAbove(M) holds. Otherwise the
        // single-argument form runs, which newer APIs deprecate; that is why the warning is
        // suppressed.
        if (UiUtils.isApiAbove(Build.VERSION_CODES.M)) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Wraps text into lines that fit the given width
     */
    public static List<String> wrapText(String text, float maxWidth, Paint textPaint) {

        String ltr = new String(text);

        final String fakeBreak = ";:-";
        // Text that already contains the marker is rewritten first, so only real newlines can
        // force a line end.
        ltr = ltr.replace(fakeBreak, "-:;");
        // newlines become fake breaks, then the text is split into words
        String[] wordsLtr = ltr.replace("\n", fakeBreak).split("\\s");
        ArrayList<String> lines = new ArrayList<>();
        ArrayList<String> linesLtr = new ArrayList<>();

        for (String aWordsLtr : wordsLtr) {

            if (aWordsLtr.contains(fakeBreak)) {

                // The -1 limit keeps empty parts, so consecutive newlines give empty lines. A part
                // narrower than maxWidth is appended as is; a wider one is cut first.
                String[] parts = aWordsLtr.split(fakeBreak, -1);

                for (int k = 0; k < parts.length; k++) {
                    String part = parts[k];
                    if (textPaint.measureText(part) < maxWidth) {
                        appendWord(maxWidth, textPaint, lines, linesLtr, part);
                    } else {
                        List<String> pieces = splitToFit(part, maxWidth, textPaint);
                        for (String piece : pieces) {
                            appendWord(maxWidth, textPaint, lines, linesLtr, piece);
                        }
                    }

                    if (k != (parts.length - 1)) {
                        // a fake break ends the current line
                        lines.add(TextUtils.join(" ", linesLtr));
                        linesLtr.clear();
                        // The empty placeholder means the final save still emits a line after a
                        // break. appendWord removes it when the next word arrives.
                        linesLtr.add("");
                    }
                }


            } else {
                if (textPaint.measureText(aWordsLtr) < maxWidth) {
                    appendWord(maxWidth, textPaint, lines, linesLtr, aWordsLtr);
                } else {
                    List<String> pieces = splitToFit(aWordsLtr, maxWidth, textPaint);
                    for (String piece : pieces) {
                        appendWord(maxWidth, textPaint, lines, linesLtr, piece);
                    }
                }
            }

        }

        // one last save
        if (!linesLtr.isEmpty()) {
            lines.add(TextUtils.join(" ", linesLtr));
        }

        return lines;

    }

    /** splits a string to fit max width, by just adding characters to a character buffer until a size is broken, then starting a new chunk */
    private static List<String> splitToFit(String ltr, float maxWidth, Paint textPaint) {
        if (TextUtils.isEmpty(ltr) || textPaint.measureText(ltr) <= maxWidth) {
            return Arrays.asList(ltr);
        } else {
            List<String> chunks = new ArrayList<>();
            int start = 0;
            for (int at = 1; at <= ltr.length(); at++) {
                String maybe = ltr.substring(start, at);
                if (textPaint.measureText(maybe) >= maxWidth) {
                    chunks.add(String.valueOf(ltr.substring(start, at - 1)));
                    start = at - 1;
                }
                if (at == ltr.length()) {
                    chunks.add(String.valueOf(ltr.substring(start, at)));
                }
            }
            return chunks;

        }
    }

    /** adds a new word to the set, if it's too big, create a new "line" */
    private static void appendWord(float maxWidth, Paint textPaint, ArrayList<String> lines, ArrayList<String> linesLtr, String word) {
        linesLtr.add(word);
        if (linesLtr.size() > 0 && linesLtr.get(0).equals("")) {
            linesLtr.remove(0);
        }
        // A lone word is joined with no separator, otherwise words are joined with spaces. On
        // overflow the new word is removed, the rest is saved as a finished line, and the word
        // starts the next line.
        String chunk = TextUtils.join(linesLtr.size() > 0 && linesLtr.size() == 1 ? "" : " ", linesLtr);
        float chunkWidth = textPaint.measureText(chunk);
        if (chunkWidth > maxWidth) {
            linesLtr.remove(linesLtr.size() - 1);
            chunk = TextUtils.join(" ", linesLtr);
            lines.add(chunk);
            linesLtr.clear();
            linesLtr.add(word);
        }

    }
}
