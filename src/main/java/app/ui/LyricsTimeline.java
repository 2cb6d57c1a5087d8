/*
 * Holds a list of lyrics lines and answers lookups by index and by song time, in four units that
 * each use a pair of line fields as start and span. SECONDS uses endTime and wordStart, HUNDREDTHS
 * uses duration and wordEnd, MILLIS uses timestamp and wordTimestamp, and SECOND_HUNDREDTHS uses
 * confidence and wordConfidence. setLineTime writes all four start fields from one millisecond
 * value and rewrites the previous line's four spans, keeping the forms in step. A line's startTime
 * is treated as its position in the list, and the text "..." first and "(end)" last act as blank
 * markers that the visible-line getters and the exporters skip. The lookups are synchronized on
 * the instance, while the list itself is stored and returned by reference.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

public class LyricsTimeline
{

    /**
     * Null until setLines is called. This is the caller's list itself, so later changes by either
     * side are shared.
     */
    private ArrayList<LyricsLine> lines;

    public static enum LyricsTimeUnit { SECONDS, HUNDREDTHS, MILLIS, SECOND_HUNDREDTHS }

    public synchronized boolean hasLines()
    {
        return lines != null && !lines.isEmpty();
    }

    public synchronized void setLines(ArrayList<LyricsLine> showTimestamps)
    {
        this.lines = showTimestamps;
    }

    public synchronized LyricsLine getLineAt(int lineNumber)
    {
        if (lines == null || lines.size() == 0)
            return null;

        if (lineNumber >= lines.size())
            lineNumber = lines.size() - 1;

        if (lineNumber < 0)
            lineNumber = 0;

        return lines.get(lineNumber);
    }

    public synchronized LyricsLine findLineAt(String currentSongTime, LyricsTimeUnit timeUnit)
    {
        return findLineContaining(currentSongTime, timeUnit);
    }

    public synchronized LyricsLine getNextLine(int lineNumber)
    {
        if (lineNumber < 0)
            lineNumber = 0;

        if (lineNumber < lines.size() - 1)
            return getLineAt(lineNumber + 1);

        return null;
    }

    public synchronized LyricsLine getPreviousLine(int lineNumber)
    {
        if (lineNumber < 0)
            return null;

        return getLineAt(lineNumber - 1);
    }

    public synchronized LyricsLine getFirstVisibleLine(boolean showBlankLines)
    {
        if (showBlankLines)
            return getFirstLine();

        LyricsLine firstLine = getFirstLine();
        if (firstLine == null)
            return null;

        if (!"...".equals(firstLine.text))
            return firstLine;

        return getLineAt(1);
    }

    public synchronized LyricsLine getFirstLine()
    {
        if (lines == null || lines.isEmpty())
            return null;

        return getLineAt(0);
    }

    /**
     * When the last line is "(end)", the line before it is returned. With a single line, -1 clamps
     * to 0 and returns that "(end)" line.
     */
    public synchronized LyricsLine getLastVisibleLine(boolean showBlankLines)
    {
        if (showBlankLines)
            return getLastLine();

        LyricsLine lastLine = getLastLine();
        if (lastLine == null)
            return null;

        if (!"(end)".equals(lastLine.text))
            return lastLine;

        return getLineAt(lines.size() - 2);
    }

    public synchronized LyricsLine getLastLine()
    {
        if (lines == null)
            return null;

        return getLineAt(lines.size() - 1);
    }

    /**
     * The time string is parsed anew for each comparison, so a non-numeric value throws
     * NumberFormatException. The search assumes start times ascend through the list.
     */
    public synchronized LyricsLine findLineAtOrBefore(String currentSongTime, LyricsTimeUnit timeUnit)
    {
        LyricsLine currentLine = null;

        // First check if the last line is applicable
        LyricsLine lastLine = getLastLine();
        if (lastLine != null)
        {
            switch (timeUnit)
            {
                case SECONDS:
                    // A time at or past the last line's start selects the last line without a
                    // scan.
                    if (Integer.parseInt(currentSongTime) >= lastLine.endTime)
                        currentLine = lastLine;
                    break;
                case HUNDREDTHS:
                    if (Integer.parseInt(currentSongTime) >= lastLine.duration)
                        currentLine = lastLine;
                    break;
                case MILLIS:
                    if (Long.parseLong(currentSongTime) >= lastLine.timestamp)
                        currentLine = lastLine;
                    break;
                case SECOND_HUNDREDTHS:
                    if (Float.parseFloat(currentSongTime) >= lastLine.confidence)
                        currentLine = lastLine;
                    break;
            }
        }

        // If it was, no need to search further
        if (currentLine != null)
            return currentLine;

        if (lines == null)
            return null;

        Iterator<LyricsLine> lineIterator = lines.iterator();
        while (lineIterator.hasNext())
        {
            LyricsLine line = lineIterator.next();

            switch (timeUnit)
            {
                case SECONDS:
                    if (Integer.parseInt(currentSongTime) >= line.endTime)
                        currentLine = line;
                    break;
                case HUNDREDTHS:
                    if (Integer.parseInt(currentSongTime) >= line.duration)
                        currentLine = line;
                    break;
                case MILLIS:
                    if (Long.parseLong(currentSongTime) >= line.timestamp)
                        currentLine = line;
                    break;
                case SECOND_HUNDREDTHS:
                    if (Float.parseFloat(currentSongTime) >= line.confidence)
                        currentLine = line;
                    break;
                default:
                    break;
            }

            // Exit loop once a line after the found one starts later than the time
            if (currentLine != null && currentLine != line)
                break;
        }

        // Default to first line if there is no match
        if (currentLine == null)
            currentLine = getLineAt(0);

        return currentLine;
    }

    public synchronized ArrayList<LyricsLine> getLines()
    {
        return lines;
    }

    /**
     * Returns the first line whose inclusive interval from start to start plus span holds the
     * time, or null when no line's interval does. Adjacent lines share a boundary and the earlier
     * line wins: a line at 5000 with span 4000 matches 9000 even if the next line starts at 9000.
     */
    private synchronized LyricsLine findLineContaining(String currentSongTime, LyricsTimeUnit timeUnit)
    {
        LyricsLine currentLine = null;

        if (lines == null)
            return null;

        Iterator<LyricsLine> lineIterator = lines.iterator();
        while (lineIterator.hasNext())
        {
            LyricsLine line = lineIterator.next();

            int time;
            long bigtime;
            switch (timeUnit)
            {
                case SECONDS:
                    time = Integer.parseInt(currentSongTime);
                    if (time >= line.endTime && time <= (line.endTime + line.wordStart))
                        currentLine = line;
                    break;
                case HUNDREDTHS:
                    time = Integer.parseInt(currentSongTime);
                    if (time >= line.duration && time <= (line.duration + line.wordEnd))
                        currentLine = line;
                    break;
                case MILLIS:
                    bigtime = Long.parseLong(currentSongTime);
                    if (bigtime >= line.timestamp && bigtime <= (line.timestamp + line.wordTimestamp))
                        currentLine = line;
                    break;
                case SECOND_HUNDREDTHS:
                    float timef = Float.parseFloat(currentSongTime);
                    if (timef >= line.confidence && timef <= (line.confidence + line.wordConfidence))
                        currentLine = line;
                    break;
                default:
                    break;
            }

            // Exit loop as soon as a line has been found
            if (currentLine != null)
                break;
        }

        return currentLine;
    }

    public void setLineText(int rowIndex, String text)
    {
        // A row index out of range clamps, so the text lands on the first or last line.
        LyricsLine line = getLineAt(rowIndex);
        if (line != null)
            line.text = text;
    }

    /**
     * Lines must be non-empty, because a null line from getLineAt is dereferenced. Row 0 has no
     * previous line to adjust.
     */
    public void setLineTime(int rowIndex, long time)
    {
        LyricsLine line = getLineAt(rowIndex);
        LyricsLine previousLine = rowIndex > 0 ? getPreviousLine(rowIndex) : null;

        // Times of 100 ms or more move 100 ms earlier, and smaller times are kept.
        if(time >= 100)
            time -= 100;

        // Example: an input of 12345 becomes 12245, giving seconds 12, hundredths 24, timestamp
        // 12245 and confidence 12.24.
        int seconds = (int) time / 1000;
        int hundredths = (int) time % 1000 / 10;

        line.endTime = seconds;
        line.duration = hundredths;
        line.timestamp = time;
        line.confidence = roundToHundredths(seconds * 1f + hundredths * 0.01f);

        if (previousLine != null)
        {
            // The previous line's spans become the gaps to this line. Example: a previous line at
            // 10000 ms with this one at 12245 gets wordStart 2, wordEnd 24, wordTimestamp 2245 and
            // wordConfidence 2.24.
            previousLine.wordStart = line.endTime - previousLine.endTime;
            previousLine.wordEnd = line.duration - previousLine.duration;
            previousLine.wordTimestamp = line.timestamp - previousLine.timestamp;
            previousLine.wordConfidence = line.confidence - previousLine.confidence;
        }
    }

    public void updateLine(LyricsLine line)
    {
        // The target is found by the given line's startTime, clamped like any index, and receives
        // only its timing.
        getLineAt(line.startTime).copyTimingFrom(line);
    }

    public String toJson()
    {
        JsonArrayNode linesArray = new JsonArrayNode();
        Iterator<LyricsLine> lines = this.lines.iterator();
        while (lines.hasNext())
        {
            LyricsLine line = lines.next();
            // Only a blank or "..." line at position 0 is dropped. An "(end)" line stays but is
            // written with empty text.
            if (line.startTime == 0 && (TextUtils.isEmpty(line.text) || "...".equals(line.text)))
                continue;

            JsonObjectNode timeNode = new JsonObjectNode();
            timeNode.put("x", "(end)".equals(line.text) ? "" : line.text);
            // The time written under "t" is the seconds-with-hundredths form.
            timeNode.put("t", Float.valueOf(line.confidence));
            linesArray.add(timeNode);
        }

        return linesArray.toString();
    }

    public String toPlainText()
    {
        StringBuilder strtext = new StringBuilder();
        Iterator<LyricsLine> lines = this.lines.iterator();
        while (lines.hasNext())
        {
            LyricsLine line = lines.next();

            // These are exact matches: "..." only at position 0 and "(end)" only at the last
            // position are skipped. Every other line is followed by a newline.
            if ((line.startTime == 0 && line.text.startsWith("...") && line.text.length() == "...".length())
            || (line.startTime == this.lines.size() - 1 && line.text.startsWith("(end)") && line.text.length() == "(end)".length()))
                continue;

            strtext.append(line.text + "\n");
        }
        return strtext.toString();
    }

    /**
     * Formats to two decimals with '.' as the separator and HALF_DOWN rounding, then parses the
     * result back. If that parse fails it tries an English NumberFormat, and then a manual split
     * on the dot.
     */
    private float roundToHundredths(float number)
    {
        DecimalFormat df = new DecimalFormat("0.00");
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator( '.' );
        df.setDecimalSeparatorAlwaysShown(true);
        df.setDecimalFormatSymbols( sym );
        df.setRoundingMode(RoundingMode.HALF_DOWN);
        float f;
        try {
            f = Float.valueOf(df.format(number));
        } catch (Exception e) {
            AppLogger.errorWithThrowable("LyricsUtils", "Error parsing float number (most likely due to the locale's weird number representation", e);
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
            try {
                f = nf.parse(df.format(number)).floatValue();
            } catch (Exception e2) {
                AppLogger.errorWithThrowable("LyricsUtils", "Still an error, parse it manually", e2);
                String[] splitted = String.valueOf(number).split("\\.");
                if (splitted.length < 0)
                	f = 0; 
                else if(splitted.length == 1)
                	f = Float.valueOf(splitted[0]);
                else 
                	f = Integer.valueOf(splitted[0]) + Integer.valueOf(splitted[1]) / 100f;
            }
        }
        return f;
    }

    /**
     * Returns null for no lines, for a single marker line, when startTimes are not consecutive, or
     * after any Exception or Error. Otherwise the texts are joined in startTime order with markers
     * removed.
     */
    public String getContinuousText()
    {
        try {
            if (null == lines || lines.size() == 0)
                return null;

            if (lines.size() == 1)
            {
                if ("(end)".equals(lines.get(0).text) || "...".equals(lines.get(0).text))
                    return null;
                else
                    return lines.get(0).text;
            }

            // Sorts texts by startTime. A repeated startTime keeps the text of the later line.
            TreeMap<Integer, String> startTimeTextHash = new TreeMap<Integer, String>();

            for (LyricsLine line: this.lines)
                startTimeTextHash.put(line.startTime, line.text);


            StringBuffer sb = new StringBuffer("");
            Object[] keys = startTimeTextHash.keySet().toArray();
            Object[] vals = startTimeTextHash.values().toArray();

            int firstLineIndex = (Integer) keys[0];
            // A leading marker adds empty text, so the next line still starts with "\n". Example:
            // "...", "a", "b" at 0, 1, 2 give "\na\nb".
            sb.append("(end)".equals(vals[0]) || "...".equals(vals[0]) ? "" : vals[0]);

            for (int i = 1; i < keys.length; i++)
            {
                // Any gap in positions, such as 3 followed by 5, makes the whole result null.
                if (firstLineIndex + 1 != (Integer) keys[i])
                    return null;

                if (!"(end)".equals(vals[i]) && !"...".equals(vals[i]))
                    sb.append("\n").append(vals[i]);
                firstLineIndex = (Integer) keys[i];
            }

            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

        return null;
    }
}
