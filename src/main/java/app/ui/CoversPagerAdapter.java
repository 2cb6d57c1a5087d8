/*
 * Supplies ViewPager pages that show one cover per item, where items are either numeric ids or
 * string keys. The constructor used fixes which kind, and useStrings records it. Each page is a
 * CoverPage whose frame serves as the page object. Pages are cached per item through weak
 * references in a BoundedCache of 5 entries, and instantiateItem reuses them while they are still
 * alive. setArtist stores an artist image URL per item and rebinds any live page, so its
 * ThemeCoverImageView can pick album art or artist image by theme.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreImage;
import com.landalor.android.model.MXMCoreImageFormat;
import com.landalor.android.streaming.model.StreamingTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CoversPagerAdapter extends PagerAdapter
{
    /**
     * Keyed by the boxed id or the key string. Weak values let pages that left the pager be
     * reclaimed; getCoverView then returns null and a new page is built.
     */
    protected BoundedCache<Object, WeakReference<CoverPage>> coverCache;
    /**
     * Despite the name, maps each item to the artist image URL stored by setArtist; a null value
     * means no artist image.
     */
    protected HashMap<Object, String> titles;
    private long[] ids;
    private String[] keys;
    private int margin;
    private int padding;
    private boolean useStrings;
    
    {
        this.coverCache = new BoundedCache<Object, WeakReference<CoverPage>>(5);
        this.titles = new HashMap<Object, String>();
    }
    
    private CoversPagerAdapter(final Context context) {
        // Both values start from the same dimension, and the margin later becomes each page's
        // corner radius.
        this.margin = context.getResources().getDimensionPixelSize(R.dimen.margin);
        this.padding = context.getResources().getDimensionPixelSize(R.dimen.margin);
    }
    
    public CoversPagerAdapter(final Context context, final long[] ids) {
        this(context);
        this.ids = ids;
        this.useStrings = false;
    }
    
    public CoversPagerAdapter(final Context context, final String[] keys) {
        this(context);
        this.keys = keys;
        this.coverCache = new BoundedCache<Object, WeakReference<CoverPage>>(5);
        this.useStrings = true;
    }
    
    @Override
    public void destroyItem(final ViewGroup viewGroup, final int n, final Object o) {
        viewGroup.removeView((View)o);
    }
    
    @Override
    public int getCount() {
        return this.useStrings ? this.keys.length : this.ids.length;
    }
    
    public CoverPage getCoverView(final int n) {
        WeakReference<CoverPage> weakReference;
        if (this.coverCache != null && (weakReference = this.coverCache.get(this.getItem(n))) != null && weakReference.get() != null) {
            return weakReference.get();
        }
        return null;
    }
    
    private Object getItem(final int n) {
        // A position at or past the end of the array yields null rather than throwing.
        if (!this.useStrings && this.ids != null && this.ids.length > n) {
            return this.ids[n];
        }
        if (this.useStrings && this.keys != null && this.keys.length > n) {
            return this.keys[n];
        }
        return null;
    }
    
    @Override
    public int getItemPosition(final Object o) {
        // Returning PagerAdapter.POSITION_NONE makes ViewPager destroy and rebuild every page
        // on notifyDataSetChanged.
        return PagerAdapter.POSITION_NONE;
    }
    
    /**
     * Returns the position holding the given item that is closest to the given position, or -1.
     */
    public int getPosition(final Object o, final int n) {
        try {
            // In id mode a String argument is parsed to a Long so it can equal the boxed ids. An
            // unparsable string throws and ends in the -1 below.
            final Object o2 = !this.useStrings && o instanceof String ? Long.valueOf(Long.parseLong((String)o))
                    : !this.useStrings && o instanceof Long ? o : o;
            int n2 = Integer.MAX_VALUE;
            int n3 = -1;
            for (int i = 0; i < (this.useStrings ? this.keys.length : this.ids.length); ++i) {
                if (o2.equals(this.useStrings ? this.keys[i] : Long.valueOf(this.ids[i]))) {
                    final int abs = Math.abs(n - i);
                    // Using <= lets the later match win a tie: with matches at 1 and 5 and n = 3,
                    // both are 2 away and 5 is returned.
                    if (abs <= n2) {
                        n3 = i;
                        n2 = abs;
                    }
                }
            }
            return n3;
        }
        catch (Exception ex) {
            AppLogger.errorWithThrowable("CoversPagerAdapter", "Unable to find position for supplied item", ex);
            return -1;
        }
    }
    
    @Override
    public Object instantiateItem(final ViewGroup viewGroup, final int n) {
        CoverPage coverPage;
        // Reuses the cached page for this item while its weak reference still holds one. Otherwise
        // it builds a page with the current padding and margin and caches it.
        final CoverPage coverView = coverPage = this.getCoverView(n);
        final Object item = this.getItem(n);
        if (coverView == null) {
            coverPage = new CoverPage(viewGroup.getContext(), this.padding, this.margin);
            this.coverCache.put(item, new WeakReference<CoverPage>(coverPage));
        }
        // Binding runs every time, so a reused page picks up any artist URL stored since it was
        // built.
        coverPage.bind(this.useStrings, this.getItem(n), this.titles.get(item));
        // The cast requires the container to be a ViewPager.
        coverPage.attachTo((ViewPager)viewGroup);
        // The frame is the page key: isViewFromObject compares it by identity and destroyItem
        // removes it from the container.
        return coverPage.frame;
    }
    
    @Override
    public boolean isViewFromObject(final View view, final Object o) {
        return view == o;
    }
    
    public boolean matchesIds(final long[] array) {
        // Returns false in key mode or for a null array. Otherwise it is true only for the same
        // length with the same ids in the same order.
        if (!this.useStrings && array != null) {
            if (array.length != this.ids.length) {
                return false;
            }
            for (int i = 0; i < array.length; ++i) {
                if (array[i] != this.ids[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public boolean matchesKeys(final String[] array) {
        if (this.useStrings && array != null) {
            if (array.length != this.keys.length) {
                return false;
            }
            for (int i = 0; i < array.length; ++i) {
                if (!TextUtils.equals(array[i], this.keys[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    public void setArtist(final Context context, final int n, final MXMCoreArtist artist) {
        final Object item = this.getItem(n);
        if (item == null) {
            return;
        }
        String url = null;
        ArrayList<MXMCoreImage> images;
        if (artist == null) {
            images = null;
        }
        else {
            images = artist.getImages();
        }
        MXMCoreImageFormat format;
        // Only the first artist image is used, in the format chosen for the screen; any missing
        // step leaves the URL null.
        if (images != null && !images.isEmpty()) {
            format = images.get(0).getFormatForScreen(context);
        }
        else {
            format = null;
        }
        if (format != null) {
            url = format.getUrl();
        }
        // Stored even when null, so a page built later binds with no artist image.
        this.titles.put(item, url);
        final CoverPage coverView = this.getCoverView(n);
        // A live page is rebound at once. Otherwise the URL waits in titles until instantiateItem
        // binds it.
        if (coverView != null) {
            coverView.bind(this.useStrings, item, url);
        }
    }
    
    public void setMargin(final int margin) {
        // Affects only pages built after the call, since CoverPage takes these values in its
        // constructor.
        this.margin = margin;
    }
    
    public void setPadding(final int padding) {
        this.padding = padding;
    }
    
    /**
     * One pager page: a frame padded on the sides, holding a corner-rounded layout that holds the
     * theme-aware cover image.
     */
    public static class CoverPage
    {
        public FrameLayout frame;
        public ThemeCoverImageView coverView;
        
        CoverPage(final Context context, final int n, final int n2) {
            (this.frame = new FrameLayout(context)).setPadding(n, 0, n, 0);
            // On Lollipop and later the frame gets 4dp of elevation. Its outline is inset by the
            // padding on every side and rounded by the margin, so the shadow follows the rounded
            // cover rather than the padded frame.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.frame.setClipToOutline(false);
                this.frame.setElevation(ViewUtils.dpToPx(4.0f, context));
                this.frame.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    public void getOutline(final View view, final Outline outline) {
                        outline.setRoundRect(new Rect(n, n, view.getWidth() - n, view.getHeight() - n), n2);
                    }
                });
            }
            (this.coverView = new ThemeCoverImageView(context)).setScaleType(ImageView.ScaleType.CENTER_CROP);
            final CornerRoundedLayout cornerRoundedLayout = new CornerRoundedLayout(context);
            cornerRoundedLayout.setCornerRadius(n2);
            this.frame.addView(cornerRoundedLayout);
            cornerRoundedLayout.addView(this.coverView);
        }
        
        private void attachTo(final ViewPager viewPager) {
            // Adds the frame at index 0 only when it has no parent, so a reused page is never
            // added twice.
            if (viewPager != null && this.frame.getParent() == null) {
                viewPager.addView(this.frame, 0);
            }
        }
        
        void bind(final boolean b, final Object o, final String artistUrl) {
            if (!b) {
                this.coverView.setCoverUrls(AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(((Long)o).longValue(), -1L).toString(), artistUrl);
            }
            else {
                final StreamingTrack streamingTrack = SpotifyHelper.getStreamingTrack((String)o);
                // In key mode an unknown track leaves the view showing whatever it showed before.
                if (streamingTrack != null) {
                    this.coverView.setCoverUrls(streamingTrack.getArtworkUrl(), artistUrl);
                }
            }
        }
    }
}
