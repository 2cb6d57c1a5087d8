/*
 * Callback contract for lyrics display updates: the full line list with its current line, line
 * changes, mode changes and seeks to a line position.
 */
package app.ui;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

public interface LyricsLineListener {
	
	void onLyricsUpdated(ArrayList<LyricsLine> lyricsLines, LyricsLine currentLyricsLine, int trackingCurrentLine, boolean isEnabledLyricsLines);

	void onLineChanged(int linePosition, boolean isEnabledLyricsLines);

	void onModeChanged(int mode);

	void onSeek(int linePosition, boolean isEnabledLyricsLines);
}
