/*
 * Picks what a cover image view shows from the current lyrics theme. A theme with its own cover
 * image shows that drawable. The ARTIST theme loads the artist image URL and the COVERART theme
 * loads the cover art URL, both with fade-in and the dark overlay, or show the backup when the URL
 * is empty. A theme listener is registered only while the view is attached. The view refreshes on
 * attach, on a theme change and whenever new URLs are set.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.landalor.android.model.MXMCoreImageFormat;
import com.landalor.android.model.ModelTrack;

import java.lang.ref.WeakReference;

public class ThemeCoverImageView extends CoverImageView
{
    private static String tag;
    private String artistUrl;
    /**
     * Separate from the parent's private field of the same name. This one keeps the requested
     * cover art URL whatever the theme; the parent's tracks the URL last loaded.
     */
    private String coverUrl;
    private ThemeChangeListener listener;
    
    public ThemeCoverImageView(final Context context) {
        super(context);
        this.initListener();
    }
    
    public ThemeCoverImageView(final Context context, final AttributeSet set) {
        super(context, set);
        this.initListener();
    }
    
    private void initListener() {
        this.listener = new ThemeChangeListener(this);
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Refreshing on attach catches theme changes made while detached, when no listener was
        // registered.
        LyricsThemeManager.getInstance().addListener(this.listener);
        this.updateCover();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once removed, the listener stops delivering theme updates to this detached view.
        LyricsThemeManager.getInstance().removeListener(this.listener);
    }
    
    public void setCoverUrls(final String coverUrl, final String artistUrl) {
        this.coverUrl = coverUrl;
        this.artistUrl = artistUrl;
        this.updateCover();
    }
    
    public void setTrack(final ModelTrack modelTrack) {
        String coverUrl;
        if (modelTrack == null || modelTrack.getTrack() == null) {
            coverUrl = null;
        }
        else {
            coverUrl = modelTrack.getTrack().getCoverArt(this.getContext(), 4);
        }
        MXMCoreImageFormat formatForScreen;
        // The artist URL comes from the first artist image in the format for this screen; any
        // missing link gives null.
        if (modelTrack == null || modelTrack.getTrackArtist() == null || modelTrack.getTrackArtist().getImages() == null || modelTrack.getTrackArtist().getImages().isEmpty()) {
            formatForScreen = null;
        }
        else {
            formatForScreen = modelTrack.getTrackArtist().getImages().get(0).getFormatForScreen(this.getContext());
        }
        String url;
        if (formatForScreen == null) {
            url = null;
        }
        else {
            url = formatForScreen.getUrl();
        }
        this.setCoverUrls(coverUrl, url);
    }
    
    private void updateCover() {
        final LyricsThemeManager.LyricsTheme theme = LyricsThemeManager.getInstance().getTheme();
        final Drawable coverImage = theme.getCoverImage();
        if (coverImage != null) {
            this.setFade(false);
            this.setDarkFilterEnable(false);
            this.showDrawable(coverImage);
        }
        else if (theme == LyricsThemeManager.LyricsTheme.ARTIST) {
            this.setFade(true);
            this.setDarkFilterEnable(true);
            // A null or empty URL shows the backup instead of loading.
            if (TextUtils.isEmpty(this.artistUrl)) {
                this.showBackup();
            }
            else {
                this.loadUrl(this.artistUrl);
            }
        }
        else if (theme == LyricsThemeManager.LyricsTheme.COVERART) {
            this.setFade(true);
            this.setDarkFilterEnable(true);
            if (TextUtils.isEmpty(this.coverUrl)) {
                this.showBackup();
            }
            else {
                this.loadUrl(this.coverUrl);
            }
        }
    }
    
    static {
        ThemeCoverImageView.tag = "ThemeCoverImageView";
    }
    
    static class ThemeChangeListener extends LyricsThemeManager.ThemeChangeListener
    {
        /**
         * Weak, so the theme manager's listener list does not keep a view alive; a cleared
         * reference turns callbacks into no-ops.
         */
        private WeakReference<ThemeCoverImageView> view;
        
        private ThemeChangeListener(final ThemeCoverImageView themeCoverImageView) {
            this.view = new WeakReference<ThemeCoverImageView>(themeCoverImageView);
        }
        
        @Override
        public void onThemeChanged(final LyricsThemeManager.LyricsTheme lyricsTheme, final LyricsThemeManager.LyricsTheme lyricsTheme2) {
            ThemeCoverImageView themeCoverImageView;
            if (this.view == null) {
                themeCoverImageView = null;
            }
            else {
                themeCoverImageView = this.view.get();
            }
            if (themeCoverImageView == null) {
                return;
            }
            themeCoverImageView.updateCover();
        }
    }
}
