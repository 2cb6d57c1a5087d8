/*
 * Shows an album or artist cover, loading a URL through Picasso and falling back to a theme backup
 * image when there is no URL or loading fails. An optional rounded-corner clip is rebuilt from the
 * measured size whenever the size or radius changes, then applied before drawing. An optional dark
 * overlay is painted over bitmap content. After a successful load the scale type is recomputed
 * from the image's proportions. The last requested URL is remembered, so repeated loadUrl calls
 * with it do nothing until an error, showBackup or showDrawable clears it.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.support.v7.widget.AppCompatImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import com.squareup.picasso.Picasso;

public class CoverImageView extends AppCompatImageView
{
    private boolean darkFilter;
    private boolean fade;
    private String coverUrl;
    private Callback loadCallback;
    private Path clipPath;
    /**
     * Corner radius in pixels. The initial -1 disables clipping until setClipPath gives zero or
     * more.
     */
    private int clipRadius;
    
    {
        this.clipRadius = -1;
    }
    
    public CoverImageView(final Context context) {
        super(context);
        this.init();
    }
    
    public CoverImageView(final Context context, final AttributeSet set) {
        super(context, set);
        this.init();
    }
    
    private void init() {
        this.setWillNotDraw(false);
        this.darkFilter = false;
        this.fade = false;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        try {
            if (this.clipPath != null) {
                // A failure while clipping is printed and drawing continues unclipped.
                canvas.clipPath(this.clipPath);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        catch (Error error) {
            error.printStackTrace();
        }
        super.onDraw(canvas);
        if (this.darkFilter && this.getDrawable() != null && this.getDrawable() instanceof BitmapDrawable) {
            // Alpha 204 of 255 paints black at about 80% opacity, and only over BitmapDrawable
            // content; other drawable types stay undimmed.
            canvas.drawARGB(204, 0, 0, 0);
        }
    }
    
    @Override
    protected void onSizeChanged(final int n, final int n2, final int n3, final int n4) {
        super.onSizeChanged(n, n2, n3, n4);
        this.updateClipPath();
    }
    
    public void setClipPath(final int clipRadius) {
        this.clipRadius = clipRadius;
        this.updateClipPath();
    }
    
    public void setDarkFilterEnable(final boolean darkFilter) {
        this.darkFilter = darkFilter;
        this.invalidate();
    }
    
    public void setFade(final boolean fade) {
        // Read only when the next loadUrl builds its request; false makes that request skip
        // Picasso's fade-in.
        this.fade = fade;
    }
    
    private void updateClipPath() {
        if (this.clipRadius < 0) {
            return;
        }
        final int measuredWidth = this.getMeasuredWidth();
        final int measuredHeight = this.getMeasuredHeight();
        // Before layout the size is zero, so the path is left as it is and built later from
        // onSizeChanged.
        if (measuredWidth == 0 || measuredHeight == 0) {
            return;
        }
        (this.clipPath = new Path()).addRoundRect(new RectF(0.0f, 0.0f, measuredWidth, measuredHeight), this.clipRadius, this.clipRadius, Path.Direction.CW);
    }
    
    public void updateScaleType(final Drawable drawable) {
        final int measuredWidth = this.getMeasuredWidth();
        final int measuredHeight = this.getMeasuredHeight();
        // Large screens, a null drawable and an unmeasured view all fall back to center crop.
        if (!UiUtils.isLargeScreen(this.getContext()) && drawable != null && measuredWidth != 0 && measuredHeight != 0) {
            this.setScaleType(ImageView.ScaleType.MATRIX);
            final Matrix matrix = new Matrix();
            final int intrinsicWidth = drawable.getIntrinsicWidth();
            final int intrinsicHeight = drawable.getIntrinsicHeight();
            float n = 0.0f;
            float n2;
            // Compares aspect ratios without dividing. A wider image, such as 200x100 in a 100x100
            // view (20000 > 10000), is scaled by height to 1.0 and shifted by (100 - 200) * 0.5 =
            // -50 to center it. A taller image is scaled to the width and stays top-aligned, so
            // its bottom is cropped.
            if (intrinsicWidth * measuredHeight > measuredWidth * intrinsicHeight) {
                n2 = (float)measuredHeight / intrinsicHeight;
                AppLogger.debug("CoverImageView", "updateImageViewScaleType - scale by HEIGHT: " + n2);
                n = (measuredWidth - intrinsicWidth * n2) * 0.5f;
            }
            else {
                n2 = (float)measuredWidth / intrinsicWidth;
                AppLogger.debug("CoverImageView", "updateImageViewScaleType - scale by WIDTH: " + n2);
            }
            matrix.setScale(n2, n2);
            matrix.postTranslate((int)n, 0.0f);
            this.setImageMatrix(matrix);
        }
        else {
            this.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
    
    public Drawable getBackupCover() {
        return LyricsThemeManager.LyricsTheme.BACKUP.getCoverImage();
    }
    
    public void loadCover(final long n, final long n2) {
        // Only a lookup result other than -1 leads to a URL load for the pair; otherwise the
        // backup shows.
        if (SpotifyHelper.lookupAlbumArt(this.getContext(), n, n2) != -1L) {
            this.loadUrl(AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(n, n2).toString());
        }
        else {
            this.showBackup();
        }
    }
    
    public void loadUrl(final String coverUrl) {
        if (coverUrl == null) {
            this.showBackup();
            this.coverUrl = null;
            return;
        }
        // A URL equal to the one already requested is not loaded again. Error, showBackup and
        // showDrawable reset the field to null so the same URL can be retried.
        if (this.coverUrl != null && this.coverUrl.equals(coverUrl)) {
            return;
        }
        this.coverUrl = coverUrl;
        this.loadCallback = new Callback() {
            @Override
            public void onError() {
                CoverImageView.this.updateScaleType(null);
                CoverImageView.this.showBackup();
                // Cleared so that a later call with this URL is attempted again.
                CoverImageView.this.coverUrl = null;
                CoverImageView.this.setBackgroundColor(Color.TRANSPARENT);
                CoverImageView.this.loadCallback = null;
            }
            
            @Override
            public void onSuccess() {
                final Drawable drawable = CoverImageView.this.getDrawable();
                CoverImageView.this.updateScaleType(drawable);
                CoverImageView.this.setImageDrawable(drawable);
                CoverImageView.this.setBackgroundColor(Color.TRANSPARENT);
                CoverImageView.this.loadCallback = null;
            }
        };
        final Drawable backupCover = this.getBackupCover();
        final RequestCreator request = Picasso.with(this.getContext()).load(Uri.parse(coverUrl)).fit().centerCrop().placeholder(backupCover);
        if (!this.fade) {
            request.noFade();
        }
        // Center crop holds while the load runs; onSuccess may switch to a matrix afterwards.
        this.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AppLogger.debug("TEST_ARTIST_IMAGE", "updateCoverArt: " + coverUrl);
        request.into(this, this.loadCallback);
    }
    
    public void showBackup() {
        // With no source, Picasso shows just the placeholder, so the backup cover ends up in the
        // view.
        Picasso.with(this.getContext()).load((String)null).placeholder(this.getBackupCover()).into(this);
        this.coverUrl = null;
    }
    
    public void showDrawable(final Drawable imageDrawable) {
        this.setImageDrawable(imageDrawable);
        this.coverUrl = null;
    }
}
