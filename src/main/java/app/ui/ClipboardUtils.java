/*
 * Copies lyrics lines to the system clipboard as plain text. copyLyrics sorts the lines by
 * startTime, joinLyrics concatenates their text, and copyText hands the result to the
 * ClipboardManager; a short toast then confirms the copy. Any exception on the way is logged as a
 * warning and not passed to the caller.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class containing utilities concerning the copy of lyrics
 *
 */
public class ClipboardUtils {

    private static String joinLyrics(ArrayList<LyricsLine> lines) {
        StringBuilder result = null;
        if(lines != null){
            result = new StringBuilder();
            for(LyricsLine line : lines) {
                // Lines with null text are skipped. Every other line, empty text included, gets a
                // trailing newline, so lines "a" and "b" become "a\nb\n".
                if(line.text != null)
                    result.append(line.text + "\n");
            }
            return result.toString();
        } else {
            return null;
        }
    }

    public static void copyLyrics(Context context, ArrayList<LyricsLine> lines){
        try {
            if (lines == null || context == null || lines.size() == 0)
                return;
            // Collections.sort reorders the caller's own list in place, so the caller sees the new
            // order after this returns.
            Collections.sort(lines, new java.util.Comparator<LyricsLine>() {
                @Override
                public int compare(LyricsLine a, LyricsLine b) {
                    // Lines in their order in the lyrics (startTime holds the line's index).
                    return a.startTime < b.startTime ? -1 : (a.startTime == b.startTime ? 0 : 1);
                }
            });
            copyText(context, joinLyrics(lines));
            Toast.makeText(context, R.string.lines_copied_to_clipboard_, Toast.LENGTH_SHORT).show();
        } catch(Exception e){
            AppLogger.warnWithThrowable("ClipboardUtils", "Problem copying lyrics to clipboard!", e);
        }
    }

    public static void copyText(Context context, String text){
        if(context == null || text == null)
            return;
        ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("Lyricsbox Lyrics", text);
        if(cm != null)
            cm.setPrimaryClip(data);
    }
}
