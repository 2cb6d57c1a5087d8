/*
 * Downloads an image over HTTP on a background thread and decodes it into a Bitmap, optionally
 * resizing it to fit a target box. Subclasses supply the result handling, and callers start the
 * work with load. Inside doInBackground, loadBitmap fetches and decodes the image, then hands it
 * to scaleBitmap only when both target dimensions are positive.
 */
package app.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An abstract {@link AsyncTask} for loading a {@link Bitmap} from a {@link Uri}
 */
public abstract class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {

  /**
   * A target width and height of zero (the no-arg constructor) turns scaling off.
   */
  private final int targetWidth;
  private final int targetHeight;

  public BitmapLoadTask(int width, int height) {
    targetWidth = width;
    targetHeight = height;
  }

  public BitmapLoadTask() {
    this(0, 0);
  }

  @Override
  protected Bitmap doInBackground(Uri... params) {
    final Bitmap bm = loadBitmap(params);
    return bm;
  }

  /**
   * Takes exactly one non-null Uri; anything else returns null. It also returns null for a
   * malformed URL or a non-200 response. The worker thread is renamed after the concrete subclass.
   */
  protected Bitmap loadBitmap(Uri... params) {
    Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());
    if (params.length != 1 || params[0] == null) {
      return null;
    }

    Bitmap bm = null;

    URL url = null;

    try {
      url = new URL(params[0].toString());
    } catch (MalformedURLException e) {

      return null;
    }

    HttpURLConnection urlConnection = null;
    try {
      urlConnection = (HttpURLConnection)url.openConnection();
      urlConnection.setDoInput(true);

      final int response = urlConnection.getResponseCode();
      if (response == HttpURLConnection.HTTP_OK) {
        bm = BitmapFactory.decodeStream(new BufferedInputStream(urlConnection.getInputStream()));
        if (bm != null && targetWidth > 0 && targetHeight > 0) {
          bm = scaleBitmap(bm);
        }
      }
    } catch (IOException e) {
      // failures return whatever was loaded so far
    } finally {
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }

    return bm;
  }

  /**
   * Uses the shared thread pool on Honeycomb and later so several loads can run in parallel.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void load(Uri uri) {
    // Achieve compatibility to use executeOnExecutor on honeycomb
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, uri);
    } else {
      this.execute(uri);
    }
  }

  /**
   * Both branches pick the same smaller ratio, so the aspect ratio is kept and the result fits
   * inside the target. Shrinking 400x200 into 100x100 gives min(0.25, 0.5) = 0.25 and a 100x50
   * result. Enlarging 50x20 gives min(2, 5) = 2 and a 100x40 result.
   */
  private Bitmap scaleBitmap(Bitmap bm) {

    final int sourceW = bm.getWidth();
    final int sourceH = bm.getHeight();
    final int wDiff = sourceW - targetWidth;
    final int hDiff = sourceH - targetHeight;

    if (wDiff == 0 && hDiff == 0) {
      return bm;
    }
    float percentage;

    if (wDiff > 0 || hDiff > 0) {
      // need to shrink
      percentage = Math.min((float)targetWidth / sourceW, (float)targetHeight / sourceH);
    } else {
      // source fits within the target size
      percentage = Math.min((float)targetWidth / sourceW, (float)targetHeight / sourceH);
    }

    // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
    final int destW = (int)(sourceW * percentage + 0.5f);
    final int destH = (int)(sourceH * percentage + 0.5f);

    final Bitmap scaled = Bitmap.createScaledBitmap(bm, destW, destH, false);
    return scaled;

  }

}
