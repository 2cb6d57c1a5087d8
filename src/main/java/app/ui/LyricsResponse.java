/*
 * Makes the SDK lyrics response produce MXMCoreLyrics: createLyrics builds them, and the getters
 * return the parent's lyrics cast to that type.
 */
package app.ui;

import com.landalor.android.core.model.MXMSDKLyrics;
import com.landalor.android.model.MXMCoreLyrics;

/**
 * Core Lyrics API Handler API wrapper
 */
public class LyricsResponse extends SdkLyricsResponse {
    @Override
    public MXMSDKLyrics getLyrics() {
        return getCoreLyrics();
    }

    @Override
    public Object getData() {
        return getCoreLyrics();
    }

    @Override
    protected MXMSDKLyrics createLyrics(int statusCode) {
        return new MXMCoreLyrics(statusCode);
    }

    public MXMCoreLyrics getCoreLyrics() {
        // Calls the parent's getLyrics directly, because the overridden getLyrics calls this
        // method and would recurse.
        return (MXMCoreLyrics)super.getLyrics();
    }

}
