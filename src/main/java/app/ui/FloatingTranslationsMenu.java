/*
 * Bottom-sheet menu hosting a TranslationSelectionView; once the base constructor places that
 * view, it is filled with the track's translations and the lyrics language and given the listener
 * as its callback.
 */
package app.ui;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;

public class FloatingTranslationsMenu extends FloatingMenu<TranslationSelectionView> {
  public FloatingTranslationsMenu(FloatingLyricsView lyricsView, MXMCoreTrack track, MXMCoreLyrics lyrics, TranslationSelectionView.TranslationSelectionListener listener) {
    super(lyricsView, new TranslationSelectionView(lyricsView.getContext()));

    content.setTranslationsList(track.getTranslations().getTranslations(), lyrics.getLanguage());
    content.setCallback(listener);
  }
}
