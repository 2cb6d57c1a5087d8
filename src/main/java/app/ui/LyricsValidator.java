/*
 * Turns track and lyrics API responses into yes/no answers. Every check builds on hasValidTrack,
 * which needs a non-null track whose status is OK. Most also build on hasValidLyrics, which adds
 * non-null lyrics with a success status code and a non-empty body. The editable, verified and
 * locked checks further need the content not to be restricted before they read the lyrics' own
 * flag.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdLyrics;

/**
 * Class providing various util methods to check the validity of the various
 * lyrics responses.
 *
 */
public class LyricsValidator {

    public static boolean hasValidTrack(MXMCoreTrack track){
        return track != null && track.isStatusOk();
    }
	
	/**
	 * A valid model is a valid track and valid lyrics data.
	 */
	public static boolean isModelTrackValid(MXMCoreModelTrack model){
		return model != null
                && hasValidLyrics(model.getTrack(), model.getLyrics());
	}
	
	/**
	 * A null track or null lyrics gives false rather than an exception, and a successful response
	 * with an empty body still fails.
	 */
	public static boolean hasValidLyrics(MXMCoreTrack track, MXMCoreLyrics lyrics){
		return hasValidTrack(track) && lyrics != null
				&& StatusCode.isSuccess(lyrics.getStatusCode().getCode())
				&& !TextUtils.isEmpty(lyrics.getBody());
	}
	
	/**
	 * Unlike hasValidLyrics, crowd lyrics need only a success status, and no body is checked.
	 */
	public static boolean hasValidCrowdLyrics(MXMCoreTrack track, MXMCrowdLyrics crowdLyrics){
		return hasValidTrack(track)
                && crowdLyrics != null
				&& StatusCode.isSuccess(crowdLyrics.getStatusCode().getCode());
	}

	/**
	 * Because the lyrics are already valid here, the instrumental test reads the lyrics' own flag
	 * rather than the track's subtitles flag.
	 */
	public static boolean isLyricsUsable(MXMCoreTrack track, MXMCoreLyrics lyrics){
		return hasValidTrack(track)
				&& hasValidLyrics(track, lyrics)
				&& !isLyricsInstrumental(track, lyrics)
                && track.hasSubtitles();
	}

    /**
     * Determines whether the lyrics are 'restricted'.
     * @return true if the lyrics are restricted
     */
    public static boolean isRestricted(MXMCoreTrack track, MXMCoreLyrics lyrics){
        // The lyrics' restricted flag wins when the lyrics response succeeded, even with an empty
        // body. Otherwise a valid track's flag is used, and with no valid track the answer is
        // false.
        if(LyricsValidator.hasValidTrack(track)
                && lyrics != null && StatusCode.isSuccess(lyrics.getStatusCode().getCode())){
            return lyrics.isRestricted();
        } else if(LyricsValidator.hasValidTrack(track)){
            return track.isRestricted();
        } else {
            return false;
        }
    }
	
	public static boolean isLyricsInstrumental(MXMCoreTrack track, MXMCoreLyrics lyrics){
		if(hasValidLyrics(track, lyrics)){
			return lyrics.isInstrumental();
		} else if(hasValidTrack(track)){
			// Without valid lyrics the track's subtitles flag answers, not its instrumental flag.
			return track.getSubtitlesFlag() == 1;
		}
		return false;
	}
	
	public static boolean isLyricsEditable(MXMCoreTrack track, MXMCoreLyrics lyrics){
		// With valid lyrics, isRestricted always reads the lyrics' flag, so restricted lyrics are
		// never reported as editable whatever isCanEdit says; the verified and locked checks below
		// follow the same rule.
		return hasValidLyrics(track, lyrics) && !isRestricted(track, lyrics)
                 && lyrics.isCanEdit();
	}
	
	public static boolean isLyricsVerified(MXMCoreTrack track, MXMCoreLyrics lyrics){
		return hasValidLyrics(track, lyrics) && !isRestricted(track, lyrics)
                && lyrics.isVerified();
	}
	
	public static boolean isLyricsLocked(MXMCoreTrack track, MXMCoreLyrics lyrics){
		return hasValidLyrics(track, lyrics) && !isRestricted(track, lyrics)
				&& lyrics.isLocked();
	}
	
	
	
}
