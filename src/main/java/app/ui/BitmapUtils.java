package app.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Class containing utils for bitmap downloading and processing
 *
 */
public class BitmapUtils {

    /**
     * Loads a bitmap from specified {@link URL} using reqWidth and reqHeight as options to decrease the size of the final Bitmap
     *
     * @param url       the url to download the bitmap from
     * @param reqWidth  the requested width
     * @param reqHeight the requested height
     * @return a valid {@link Bitmap} or null if the url is null or the bitmap could not be decoded
     */
    public static Bitmap loadBitmap(URL url, int reqWidth, int reqHeight) throws IOException {
        Bitmap result = null;

        //Return null if the url is null
        if(url == null)
            return result;

        //First, get the bitmap's bounds to compute sample size
        BitmapFactory.Options opts = null;
        // The bounds pass consumes this stream, so a second stream is opened below for the pixel
        // decode.
        BufferedInputStream is = new BufferedInputStream(url.openStream());
        // Downsampling happens only when both sizes are positive. With just one positive, the
        // sample size stays 1, but RGB_565 and dithering still apply.
        if(reqWidth > 0 || reqHeight > 0) {
            int sampleSize = calculateSampleSize(is, reqWidth, reqHeight);
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;
        }
        try {
            is.close();
        } catch (IOException e) {
            //ignored
        }
        is = new BufferedInputStream(url.openStream());
        // With no requested size, the image is decoded at full resolution with default options.
        result = BitmapFactory.decodeStream(is, null, (opts == null ? new BitmapFactory.Options() : opts));
        try {
            is.close();
        } catch (IOException e) {
            //ignored
        }
        return result;
    }

    /**
     * Decodes from a caller-supplied stream and downsamples when a size is requested. The wrapper
     * is closed here, which also closes inputStream. outOpts is used only when no size is
     * requested; otherwise it is replaced.
     */
    public static Bitmap decodeStream(InputStream inputStream, int maxDesiredWidth, int maxDesiredHeight, BitmapFactory.Options outOpts) {
        if(inputStream == null)
            return null;
        Bitmap bmp = null;
        InputStream input = new BufferedInputStream(inputStream);
        BitmapFactory.Options opts = outOpts;
        if(maxDesiredWidth > 0 || maxDesiredHeight > 0) {
            //Mark the stream so it can be rewound after reading the bounds
            input.mark(Integer.MAX_VALUE);
            // The bounds pass reads from the marked position. The Integer.MAX_VALUE read limit
            // keeps reset() valid however much it consumes, but every byte read is kept in memory.
            int sampleSize = calculateSampleSize(input, maxDesiredWidth, maxDesiredHeight);
            try {
                // Without this rewind, the decode below would start partway through the image
                // data. If the rewind fails, null is returned.
                input.reset();
            } catch (IOException e) {
                AppLogger.errorWithThrowable("BitmapUtils", "decodeStream IOException", e);
                return null;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;
        }
        bmp = BitmapFactory.decodeStream(input, null, (opts == null ? new BitmapFactory.Options() : opts));
        try {
            input.close();
        } catch (IOException e) {
            //ignored
        }
        return bmp;
    }

    /**
     * Loads a bitmap from specified {@link Uri} using reqWidth and reqHeight as options to decrease the size of the final Bitmap
     *
     * @param cr        the {@link ContentResolver} to use
     * @param imageUri  the {@link Uri} to load
     * @param reqWidth  the required width
     * @param reqHeight the required height
     * @param outOpts an optional {@link BitmapFactory.Options} object used when no size is requested
     * @return a valid {@link Bitmap} or null if an error occurred
     */
    public static Bitmap loadBitmapFromUri(ContentResolver cr, Uri imageUri, int reqWidth, int reqHeight, BitmapFactory.Options outOpts) {
        // Returns null when the resolver or uri is null, or when the content cannot be opened.
        Bitmap bmp = null;
        if (cr == null || imageUri == null)
            return bmp;
        InputStream input = null;
        try {
            input = cr.openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            return null;
        }
        BitmapFactory.Options opts = outOpts;
        if(reqWidth > 0 || reqHeight > 0) {
            // The bounds pass consumes the stream, so it is closed and the uri is reopened for the
            // pixel decode.
            int sampleSize = calculateSampleSize(input, reqWidth, reqHeight);
            try {
                input.close();
            } catch (IOException e) {
                //ignored
            }
            // A requested size replaces outOpts entirely, matching its documented use only when no
            // size is requested.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            opts.inDither = true;

            try {
                input = cr.openInputStream(imageUri);
            } catch (FileNotFoundException e) {
                return null;
            }
        }
        bmp = BitmapFactory.decodeStream(input, null, (opts == null ? new BitmapFactory.Options() : opts));
        try {
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Compute a sample size for loading large images avoiding OutOfMemoryErrors
     *
     * @param is        the InputStream that represents the Bitmap to compute sample size
     * @param reqWidth  the requested width of the final bitmap
     * @param reqHeight the requested height of the final bitmap
     * @return the sample size
     */
    private static int calculateSampleSize(InputStream is, int reqWidth, int reqHeight) {
        // A sample size of 1 means no downsampling. It is returned when either requested dimension
        // is not positive.
        int sampleSize = 1;
        if(is == null || reqWidth <= 0 || reqHeight <= 0)
            return sampleSize;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);

        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Example: a 4000x3000 image requested at 1000x1000 gives ratios 4 and 3, so 4 is used and
        // the result is about 1000x750. Ratios are rounded, so 1400 against 1000 gives 1 and the
        // image stays larger than requested.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the larger ratio as inSampleSize value, this will guarantee final image will fit in Bitmap constraints
            sampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }
        return sampleSize;
    }
}
