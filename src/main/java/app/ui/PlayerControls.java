package app.ui;

/**
 * Controls of a lyrics resync (the player it drives and the lines it retimes);
 * setLineTimestamp takes both a position and a time in milliseconds.
 */
public interface PlayerControls {

    boolean stepToNextLine();

    void pauseAndSavePosition();

    void restoreSavedPosition();

    void clear();

    void playFromStart();

    void stop();

    int getLineIndex();

    void setLineTimestamp(int position, long milliseconds);

    String getResyncedLyrics();

    boolean startsWithPlaceholderLine();

    boolean stepToPreviousLine();

    void playOrPause(boolean play);

    void replaceLineText(int line, String text);
}
