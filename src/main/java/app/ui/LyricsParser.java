/*
 * Turns lyrics into a list of LyricsLine entries, either from a JSON array of timed lines or from
 * plain text split into lines. The synced path converts each "seconds.hundredths" time into
 * several numeric fields, can add a leading "..." line and an "(end)" line, fills each line's gap
 * to the next line and sizes the last line from the track duration. Both paths can attach
 * translations to lines whose text matches a stored translation line. Lines accumulate in the same
 * list across calls until reset replaces it.
 */
package app.ui;

import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

/**
 * Instances are not cleared between parses; call reset before parsing new lyrics.
 */
public class LyricsParser {
	private static String TAG = "LyricsParser";
	
	/**
	 * Grows with each parse call; reset is the only place that replaces it.
	 */
	private ArrayList<LyricsLine> lines = new ArrayList<LyricsLine>();
	private ArrayList<MXMCoreTranslation.TranslationLine> translationLines;
	private boolean parsed;
	private boolean translationsEnabled;
	
	/**
	 * Static, so the mode flag is shared by all parsers: true during synced parsing, false during
	 * text parsing and after reset.
	 */
	private static boolean parsing;
	
	public boolean parse(String body, int trackDuration) {
		// Always adds the start and end lines.
		return parseLyrics(body, trackDuration, true);
	}

	public boolean parseLyrics(String body, int trackDuration, boolean addStartAndEndLines) {
		// Set before translations are applied, so their display text is chosen for synced lyrics.
		parsing = true;
		
		if (parser == null) {
			parser = new JsonParser();
		}
		JsonArrayNode arr;

		parsed = false;
		
		try {
			// The body must be a JSON array whose objects hold "text" and "time.total"; anything
			// else throws and is reported as false.
			arr = parser.parse(body).getArray();

			for (int i = 0; i < arr.size(); i++) {
				JsonObjectNode obj = arr.get(i).getObject();

				LyricsLine line = new LyricsLine();
				// Holds the line's index here, not a time.
				line.startTime = i;
				line.text = obj.get("text").getString();
				// Empty text becomes "...", which also marks the line as not synced below.
				if (line.text == null || line.text.length() == 0 || line.text.equals("")) {
					line.text = "...";
				}
				line.isSynced = line.text == null || line.text.equals("") || line.text.equals("...") ? false : true;
				
				// total time is "seconds.hundredths"
				String time = obj.getObject("time").get("total").getString();

				if (time.lastIndexOf('.') > -1) {
					String dec = time.substring(time.lastIndexOf('.') + 1);

					// A single decimal digit means tenths, so "12.5" reads as 50 hundredths.
					if (dec.length() == 1) {
						dec += "0";
					}

					line.endTime = Integer.parseInt(time.substring(0, time.lastIndexOf('.')));
					// For "12.5", endTime is 12 seconds and duration is 1250 hundredths of a
					// second.
					line.duration = Integer.parseInt(dec) + line.endTime * 100;
				} else {
					line.endTime = Integer.parseInt(time);
					line.duration = line.endTime * 100;
				}

				// For "12.5" this gives 12500 milliseconds, and the line below gives 12.5 seconds
				// as a float.
				line.timestamp = line.endTime * 1000 + (line.duration - line.endTime * 100) * 10;
				line.confidence = (float) line.endTime * 1f + (float) (line.duration - line.endTime * 100) * 0.01f;
				
				if (translationsEnabled) {
					applyTranslation(line);
				}

				lines.add(line);
			}

			// not staring at 0? need to add blank lines
			if (addStartAndEndLines && lines.get(0).timestamp > 0) {
				// Prepended only when the first line starts after zero, and the loop below shifts
				// every index by one to make room.
				LyricsLine line = new LyricsLine();
				line.startTime = 0;
				line.text = "...";
				line.isSynced = false;
				line.endTime = 0;
				line.duration = 0;
				line.timestamp = 0;
				line.confidence = 0f;

				for (LyricsLine l : lines) {
					l.startTime++;
				}

				lines.add(0, line);
			}

			// each line's wordStart contains the time until next line starts
			for (int i = lines.size() - 2; i >= 0; i--) {
				// Walking from the second-to-last line back, each gap is the difference in every
				// time unit, clamped at zero when the times go backwards.
				LyricsLine thisLine = lines.get(i);
				LyricsLine nextLine = lines.get(i + 1);

				thisLine.wordStart = nextLine.endTime - thisLine.endTime;
				thisLine.wordEnd = nextLine.duration - thisLine.duration;
				thisLine.wordTimestamp = nextLine.timestamp - thisLine.timestamp;
				thisLine.wordConfidence = nextLine.confidence - thisLine.confidence;

				if (thisLine.wordStart < 0) {
					thisLine.wordStart = 0;
				}
				if (thisLine.wordEnd < 0) {
					thisLine.wordEnd = 0;
				}
				if (thisLine.wordTimestamp < 0) {
					thisLine.wordTimestamp = 0;
				}
				if (thisLine.wordConfidence < 0) {
					thisLine.wordConfidence = 0f;
				}
			}

			// last line has no following line, derive its wordStart from the track duration
			int lastIndex = lines.size() - 1;
			// Taken before the trailing "..." check, so this refers to the same last line that may
			// be renamed or removed.
			LyricsLine lastLine = lines.get(lastIndex);

			// A trailing blank line becomes "(end)" when start and end lines are wanted, and is
			// dropped otherwise.
			if (lines.get(lastIndex).text.equals("...")) {
				if (addStartAndEndLines) {
					lastLine.text = "(end)";
				} else {
					lines.remove(lastIndex);
				}
			}
			
			if (trackDuration > 0) {
				// Durations above 10000 are taken as milliseconds, so 215000 becomes 215 seconds.
				if (trackDuration > 10000) {
					trackDuration = trackDuration / 1000;
					AppLogger.warn(TAG, "WARNING, FIXING SUBTITLE DURATION FROM MS TO S (" + trackDuration + ")");
				}

				if (lines.size() > (addStartAndEndLines ? 1 : 0)) {
					LyricsLine secondLastLine = lines.get(lines.size() - (addStartAndEndLines ? 2 : 1));
					// For example, a track of 215 seconds whose line before this one ends at 200
					// with a gap of 10 leaves 5 seconds for the last line.
					lastLine.wordStart = trackDuration - (secondLastLine.endTime + secondLastLine.wordStart);
					
				} else {
					// With no line before it, the last line spans the whole track.
					lastLine.wordStart = trackDuration;
				}
			}
			
			parsed = true;

		} catch (Exception e) {
			// An empty array also lands here when start lines are wanted, because lines.get(0)
			// throws, and parse returns false.
			e.printStackTrace();
			parsed = false;
		}

		return parsed;
	}
	
	/**
	 * When several translation lines match, the last match wins.
	 */
	private void applyTranslation(LyricsLine line) {
		for (int j=0; j<translationLines.size(); j++) {
			MXMCoreTranslation.TranslationLine tline = translationLines.get(j);
			if (line.text.equals(tline.getDisplayText(isParsing()))) {
				line.romanizedText = tline.description;
				line.translation = tline.key;
			}
		}
	}
	
	public void setTranslations(ArrayList<MXMCoreTranslation.TranslationLine> translationLines) {
		if (translationLines != null && translationLines.size() > 0) {
			this.translationsEnabled = true;
			// Copies the list, so later changes to the caller's list do not reach this parser.
			this.translationLines = new ArrayList<MXMCoreTranslation.TranslationLine>(translationLines);
		} else {
			this.translationsEnabled = false;
			this.translationLines = null;
		}
	}

    public ArrayList<LyricsLine> parseText(String body, boolean addStartAndEndLines, boolean allowOnlyOneBlankLine) {
    	return parseTextLines(body, addStartAndEndLines, allowOnlyOneBlankLine, false);
    }

	public ArrayList<LyricsLine> parseTextLines(String body, boolean addStartAndEndLines, boolean allowOnlyOneBlankLine, boolean allowAnyBlankLines) {
		// Sets the shared flag to text mode, so translations match on text-mode display text.
		parsing = false;
		
		int startTime = 0;
		boolean lastBlank = false;

	    // The leading "..." takes index 0, and real lines are numbered from 1.
	    if (addStartAndEndLines) {
	        LyricsLine line = new LyricsLine();
	        line.text = "...";
	        line.startTime = 0;
	        lines.add(line);
	        startTime++;
	    }
	    
	    if (body != null) {
	    	// Splits on both Unix and Windows line endings.
	    	String[] splt = body.split("\\r?\\n");

	        for (int i=0; i<splt.length; i++) {
	            LyricsLine line = new LyricsLine();
	            line.text = splt[i];

	            // Whitespace-only text counts as blank.
	            if (line.text != null && !line.text.equals("") && line.text.length() > 0 && !line.text.trim().equals("") && !line.text.equals("\n")) {
	                line.startTime = startTime++;
	                lines.add(line);
	                lastBlank = false;
	                if (translationsEnabled) {
	                	applyTranslation(line);
	                }
	                
	            } else if ((allowOnlyOneBlankLine && !lastBlank) || allowAnyBlankLines) {
	                // With allowOnlyOneBlankLine, "a\n\n\nb" keeps a, one blank line and b; with
	                // allowAnyBlankLines both blanks are kept.
	                line.startTime = startTime++;					
	                lines.add(line);
	                lastBlank = true;
	            }
	        }
	    }
	    
	    if (addStartAndEndLines) {
	        LyricsLine line = new LyricsLine();
	        // Its index is the list size, which is one past the last line added.
	        line.startTime = lines.size();
	        line.text = "(end)";
	        lines.add(line);
	    }

	    parsed = true;

		return lines;
	}
	
	public ArrayList<LyricsLine> getLines() {
		return lines;
	}
	public boolean isParsing() {
		return parsing;
	}	
	public boolean isParsed() {
		return parsed;
	}
	/**
	 * Also clears the shared mode flag for every parser.
	 */
	public void reset() {
		lines = new ArrayList<LyricsLine>();
		parsed = false;
		parsing = false;
	}

	/**
	 * Created lazily by parseLyrics and shared by all instances.
	 */
	private static JsonParser parser;
}
