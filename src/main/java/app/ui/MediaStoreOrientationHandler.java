/*
 * Picasso request handler for MediaStore content URIs. load opens the content stream, then looks
 * up the orientation column for the same URI. It writes that value into the Result's private
 * exifOrientation field for Picasso to apply. If the lookup fails, the value falls back to 0.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class MediaStoreOrientationHandler extends RequestHandler {

    private static final String[] ORIENTATION_COLUMNS = {
            MediaStore.Images.ImageColumns.ORIENTATION
    };

    final Context context;

    MediaStoreOrientationHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        Uri uri = data.uri;
        return (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority()));
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        // The stream is opened first, so a FileNotFoundException here ends the load before any
        // query.
        final InputStream is = openStream(request);
        Result result = new Result(is, Picasso.LoadedFrom.DISK);

        writeOrientation(result, request.uri);

        return result;
    }

    InputStream openStream(Request request) throws FileNotFoundException {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.openInputStream(request.uri);
    }

    static int queryOrientation(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, ORIENTATION_COLUMNS, null, null, null);
            // No cursor or no row gives 0, and so does any RuntimeException from the query or the
            // read; a non-null cursor is always closed.
            if (cursor == null || !cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (RuntimeException ignored) {
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void writeOrientation(RequestHandler.Result result, Uri uri) {

        int rotation = MediaStoreOrientationHandler.queryOrientation(
                context.getContentResolver(),
                uri
        );

        // Result has no public setter for the orientation, so it is written reflectively
        try {
            Field fieldExifOrientation = RequestHandler.Result.class.getDeclaredField("exifOrientation");
            fieldExifOrientation.setAccessible(true);
            // If the field is missing or cannot be set, the error is printed and the Result keeps
            // the orientation it was built with.
            fieldExifOrientation.set(result, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
