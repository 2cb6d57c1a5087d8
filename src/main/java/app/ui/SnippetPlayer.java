package app.ui;

/**
 * The player of a track's short preview (snippet). The player screen stops it when the real track
 * plays; nothing in this build starts one, so there is nothing to stop.
 */
public class SnippetPlayer {

    private static SnippetPlayer instance;

    public static synchronized SnippetPlayer getInstance() {
        if (instance == null) {
            instance = new SnippetPlayer();
        }
        return instance;
    }

    public void stop() {
    }
}
