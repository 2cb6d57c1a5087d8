/*
 * Logs each field of a scrobbled track as its own tagged line through the inherited log method, or
 * logs one line for a null track. Exceptions from formatting or logging are printed here and do
 * not reach the caller.
 */
package app.ui;

import java.util.Locale;

public class ScrobbleLogger extends CrashReporter {

    public static void logScrobbledSong(TrackInfo scrobbledSong){
        try {
            if(scrobbledSong != null){
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Title = '%s'", scrobbledSong.getTrack()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Artist = '%s'", scrobbledSong.getArtist()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Album = '%s'", scrobbledSong.getAlbum()));
                // %d requires an integer value. A non-integer return type throws at this line, the
                // catch below handles it, and the lines after it are not logged.
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Duration = '%d'", scrobbledSong.getDuration()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Position = '%d'", scrobbledSong.getPosition()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Position timestamp = '%d'", scrobbledSong.getPositionTimestamp()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Source = '%s'", scrobbledSong.getSource()));
                log(String.format(Locale.getDefault(), "[ScrobbledSong] Playing = '%b'", scrobbledSong.isPlaying()));
            } else {
                log("ScrobbledSong is null");
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
