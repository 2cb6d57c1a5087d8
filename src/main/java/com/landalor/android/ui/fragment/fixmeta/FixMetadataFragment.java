package com.landalor.android.ui.fragment.fixmeta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.MXMCoreAlbumCoverArt;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.squareup.picasso.Picasso;
import com.wnafee.vector.compat.ResourcesCompat;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import com.squareup.picasso.Target;
import app.ui.SpotifyHelper;
import app.ui.R;
import app.ui.ConfigManager;
import app.ui.FloatingActionButtonView;
import app.ui.MxmBaseActivity;
import app.ui.FixMetadataActivity;
import app.ui.AnalyticsHelper;
import app.ui.ToolbarUtils;
import app.ui.AppLogger;
import app.ui.MusicHelper;
import app.ui.AsyncTaskUtils;
import app.ui.BitmapUtils;
import app.ui.NetworkUtils;
import app.ui.ScrobbleLogger;
import app.ui.StringHelper;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.ShareUtils;
import app.ui.FixMetaCtaUtils;
import app.ui.FingerprintState;
import app.ui.AlbumArtLoader;
import app.ui.FloatLabelLayout;
import app.ui.DialogBuilder;
import app.ui.MxmBaseActivity;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.NullBoxIdException;
import org.jaudiotagger.audio.exceptions.UnableToCreateFileException;

/**
 * The nested helpers read and write this fragment's private fields directly (coverImage,
 * coverBackground, importedUri, albumCoverArt, saveTask, trackCount and the edits), so renaming or
 * retyping those fields touches them as well.
 */
public class FixMetadataFragment extends MXMFragment {
    /**
     * Turns a gallery pick into a URI that the cover loader and the save step can both read, and
     * runs the media store query on its own thread. The fragment is held weakly, so a thread still
     * running after onDestroy does not keep the fragment alive, and each step checks again that
     * the fragment and its activity still exist.
     */
    static class ImportCoverThread extends Thread {
        private Uri sourceUri = null;

        private WeakReference<FixMetadataFragment> fragmentRef = null;

        ImportCoverThread(FixMetadataFragment fragment, Uri uri) {
            // The thread name carries this class name so it can be told apart in thread lists and
            // stack traces.
            super("Thread - " + ImportCoverThread.class.getName());
            this.fragmentRef = new WeakReference<FixMetadataFragment>(fragment);
            this.sourceUri = uri;
        }

        @Override
        public void run() {
            // A null URI, which is what a gallery result without data gives, ends the thread
            // without touching any view.
            if (this.sourceUri == null) {
                return;
            }

            if (this.fragmentRef == null) {
                return;
            }

            try {
                // The placeholder is posted to the UI thread first, so the old cover is replaced
                // while the query and any decoding run.
                showPlaceholderCover();

                FixMetadataFragment fragment = this.fragmentRef.get();
                if (fragment == null) {
                    showErrorCover();
                    return;
                }

                if (fragment.getActivity() == null) {
                    showErrorCover();
                    return;
                }

                // A null host fails instanceof as well, so a missing host also ends in the error
                // cover.
                if (!(fragment.getFixActivity() instanceof FixMetadataActivity)) {
                    showErrorCover();
                    return;
                }

                FixMetadataActivity fixActivity = (FixMetadataActivity) fragment.getActivity();
                if (fixActivity == null) {
                    showErrorCover();
                    return;
                }

                // Only the file path column and the MIME type are read: the path decides the URI
                // used later, and the type filters out some formats.
                String[] projection = new String[] {
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.MIME_TYPE
                };
                Cursor cursor = fixActivity.getContentResolver()
                        .query(sourceUri, projection, null, null, null);
                // On an empty cursor the two reads below throw, their catches leave both values
                // null, and the source URI's own string stands in for the path. A null cursor
                // throws here instead and reaches the outer catch, which shows the error cover.
                cursor.moveToFirst();

                String fp = null;
                try {
                    fp = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // When the query yields no path, the source URI's own string is used, for example
                // a string starting with content:, which the prefix checks below then accept.
                if (fp == null) {
                    fp = sourceUri.toString();
                }

                String mt = null;
                try {
                    mt = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.close();

                // A MIME type of image/gif or image/bmp stops the import with the error cover; an
                // empty or unknown type passes through.
                if (!TextUtils.isEmpty(mt)
                        && (mt.equals("image/gif") || mt
                                .equals("image/bmp"))) {
                    showErrorCover();
                    return;
                }

                boolean isFile = fp.startsWith("file://");
                boolean isPath = fp.startsWith("/");
                boolean isContent = fp.startsWith("content:");
                if (isContent || isFile || isPath) {
                    isContent = true;
                }

                Uri uri = null;

                // On devices that ViewUtils.isMotorola reports, a local image is decoded through
                // the content resolver and written out again by ShareUtils.saveBitmap, and the
                // written file's path becomes the imported URI in place of the original source.
                // The bitmap is recycled right after saving because only the file is kept.
                if (ViewUtils.isMotorola() && isContent) {

                    Bitmap bitmap = BitmapUtils.loadBitmapFromUri(
                            fixActivity.getContentResolver(), sourceUri, -1, -1, null);
                    String path = ShareUtils.saveBitmap(fixActivity, null, false, bitmap);
                    bitmap.recycle();

                    uri = Uri.parse("file://" + path);
                } else {
                    if (fp.startsWith("/")) {
                        fp = "file://" + fp;
                    }
                    uri = Uri.parse(fp);
                }
                applyImportedUri(uri);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorCover();
            }
        }

        /**
         * Posts to the UI thread only while a fragment with an activity can still be reached, so
         * updates for a closed screen are dropped. interrupted() here is the static Thread method:
         * it reads and clears the flag of the calling worker thread, so an interrupt from
         * onDestroy or from a newer pick stops the post.
         */
        private void runOnUiThread(Runnable runnable) {
            if (this.fragmentRef == null) {
                return;
            }
            if (this.interrupted()) {
                return;
            }
            FixMetadataFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.getActivity() == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(runnable);
        }

        /**
         * Clears the background image and shows the album placeholder while the import runs.
         * Inside the runnable, Thread.interrupted() checks the UI thread's flag, not the worker's.
         */
        private void showPlaceholderCover() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragmentRef == null) {
                        return;
                    }
                    if (Thread.interrupted()) {
                        return;
                    }
                    FixMetadataFragment fragment = fragmentRef.get();
                    if (fragment == null) {
                        return;
                    }
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    fragment.coverBackground.setImageResource(0);
                    fragment.coverImage.setImageResource(R.drawable.placeholder_album);
                }
            });
        }

        /**
         * Puts back whatever cover the fragment's current state points to by calling loadCoverArt,
         * then shows a short generic error toast. A Resources.NotFoundException from the string
         * lookup is caught inside the runnable, so it does not escape on the UI thread.
         */
        private void showErrorCover() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (fragmentRef == null) {
                            return;
                        }
                        if (Thread.interrupted()) {
                            return;
                        }
                        FixMetadataFragment fragment = fragmentRef.get();
                        if (fragment == null) {
                            return;
                        }

                        if (fragment.getActivity() == null) {
                            return;
                        }
                        FixMetadataActivity fixActivity = fragment.getFixActivity();
                        if (!(fixActivity instanceof FixMetadataActivity)) {
                            return;
                        }
                        fragment.loadCoverArt();
                        Toast.makeText(fragment.getActivity(),
                                R.string.error_something_went_wrong,
                                Toast.LENGTH_SHORT).show();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * The URI is stored on both the fragment and the activity before the reload, because
         * loadCoverArt prefers importedUri and populateFields reads it back from the activity. An
         * earlier pane cover is dropped from both, so the save writes the imported image.
         */
        private void applyImportedUri(Uri uri) {
            if (uri == null) {
                return;
            }
            if (this.fragmentRef == null) {
                return;
            }
            FixMetadataFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (fragment.getActivity() == null) {
                return;
            }
            if (!(fragment.getFixActivity() instanceof FixMetadataActivity)) {
                return;
            }
            FixMetadataActivity fixActivity = (FixMetadataActivity) fragment.getActivity();
            if (fixActivity == null) {
                return;
            }

            AppLogger.info(getTAG(), "importedUri: " + uri.toString());

            // These fields are written on the worker thread; the reload that reads them is posted
            // to the UI thread afterwards.
            fragment.importedUri = uri;
            fragment.albumCoverArt = null;
            fixActivity.setSelectedCoverUri(uri);
            // The reload is posted rather than called here because Picasso's into() has to be
            // called on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fragmentRef == null) {
                        return;
                    }
                    if (fragmentRef.get() == null) {
                        return;
                    }
                    try {
                        fragmentRef.get().loadCoverArt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Picasso Target that puts every placeholder, loaded bitmap or error drawable on both
     * coverImage and coverBackground, so the two views always show the same image. Picasso holds
     * targets only weakly, which is why the fragment keeps one instance in the coverTarget field
     * instead of creating one per load.
     */
    class CoverTarget implements Target {
        private CoverTarget() {
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // loadCoverArt sets no error drawable, so after a failed load this usually receives
            // null and the views keep their current image.
            if (errorDrawable == null) {
                return;
            }
            try {
                coverImage.setImageDrawable(errorDrawable);
                coverBackground.setImageDrawable(errorDrawable);
            } catch (Exception e) {
                AppLogger
                        .error(getTAG(), e.getMessage(), e);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (bitmap == null) {
                return;
            }
            try {
                coverImage.setImageBitmap(bitmap);
                coverBackground.setImageBitmap(bitmap);
            } catch (Exception e) {
                AppLogger
                        .error(getTAG(), e.getMessage(), e);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // The imported-URI load in loadCoverArt sets no placeholder, so its prepare call
            // carries null and the earlier cover stays visible until the bitmap arrives; the other
            // two loads pass the album placeholder.
            if (placeHolderDrawable == null) {
                return;
            }
            try {
                coverImage.setImageDrawable(placeHolderDrawable);
                coverBackground.setImageDrawable(placeHolderDrawable);
            } catch (Exception e) {
                AppLogger
                        .error(getTAG(), e.getMessage(), e);
            }
        }
    }

    /**
     * Identifies the original track's audio through MusicHelper.recognizeFile and, when a match
     * comes back, makes it the new metadata and fills the fields again. The source track is read
     * from the activity in the constructor, on the UI thread, and doInBackground uses the path of
     * that captured entry.
     */
    static class FetchMetadataTask extends AsyncTask<Void, Void, ArrayList<TrackEntry>> {
        private WeakReference<FixMetadataFragment> fragmentRef = null;

        private TrackEntry sourceTrack = null;

        private FetchMetadataTask(FixMetadataActivity fixActivity, FixMetadataFragment fragment) {
            this.fragmentRef = new WeakReference<FixMetadataFragment>(fragment);
            this.sourceTrack = fixActivity.getOriginalMetadata();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (fragmentRef == null) {
                return;
            }
            FixMetadataFragment fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // showFetchProgress returns at once in album mode, so no dialog appears there.
            fragment.showFetchProgress();
        }

        @Override
        protected ArrayList<TrackEntry> doInBackground(Void... params) {
            Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());

            ArrayList<TrackEntry> trackEntries = new ArrayList<TrackEntry>();

            if (fragmentRef == null) {
                return trackEntries;
            }
            FixMetadataFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return trackEntries;
            }

            MxmBaseActivity activity = fragment.getHostActivity();

            if (activity == null) {
                return trackEntries;
            }

            // Do search
            try {
                // The returned list holds zero or one entry; it holds one only when recognition
                // returns a state that has a fingerprint.
                FingerprintState state = MusicHelper.recognizeFile(activity,
                        sourceTrack.getPath(), false);
                if (state != null && state.getFingerprint() != null) {
                    // The single result is a TrackEntry built from the fingerprint, and it later
                    // replaces the new metadata as a whole.
                    TrackEntry te = new TrackEntry(state.getFingerprint());
                    trackEntries.add(te);
                }
            } catch (InterruptedException e) {
                AppLogger.errorWithThrowable(getTAG(),
                        e.getMessage(), e);
            }
            return trackEntries;
        }

        @Override
        protected void onPostExecute(ArrayList<TrackEntry> result) {
            super.onPostExecute(result);

            FixMetadataFragment fragment = null;

            if (fragmentRef == null) {
                return;
            }
            fragment = this.fragmentRef.get();
            if (fragment == null) {
                return;
            }

            FixMetadataActivity fixActivity = (FixMetadataActivity) fragment.getActivity();

            if (fixActivity == null) {
                return;
            }

            // The list is stored even when it is empty, so onBackPressed and trackEditInfoConfirm
            // can tell whether anything was fetched; an empty list means no back confirmation and
            // fetched_song_info 0.
            fixActivity.setResults(result);
            try {
                boolean isEmpty = result.isEmpty();
                // A fragment that is no longer attached returns here without dismissing the
                // dialog; onDestroyView also calls dismissProgressDialog.
                if (!fragment.isAdded()) {
                    return;
                }
                if (!isEmpty) {
                    fragment.trackFetchSongInfo();
                    // The first result becomes the activity's new metadata, and populateFields
                    // then prefers it over the original, so all eight edits are overwritten,
                    // including text the user typed but that was not yet written back.
                    fixActivity.setNewMetadata(result.get(0));
                    fragment.populateFields();
                }
                // With an empty result the fields keep their text and only the dialog goes away.
                fragment.dismissProgressDialog();
            } catch (Exception e) {
                AppLogger.errorWithThrowable(getTAG(),
                        e.getMessage(), e);
            }

        }
    }

    /**
     * One listener serves the two cover touch areas, the fix-cover button and the fetch button,
     * and dispatches on the view id; it does nothing once the fragment is detached.
     */
    class ClickHandler implements View.OnClickListener {
        private ClickHandler() {
        }

        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            try {

                // When music ID is optional, ensureContentView and populateFields hide the fetch
                // button, and this flag makes the handler ignore a fetch click as well.
                boolean enabled = ConfigManager.isMusicIdOptional();

                switch (v.getId()) {
                case R.id.fragment_fixmeta_cover_touchable:
                case R.id.fragment_fixmeta_cover_bg_touchable:
                case R.id.fragment_fixmeta_fixcover:
                    // Item positions follow the order of the string array resource: position 0
                    // opens the cover art pane in the activity, position 1 opens the system image
                    // picker, and any other position does nothing. Reordering the array changes
                    // which action each row runs.
                    DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(
                            getActivity());
                    builder.setTitle(
                            R.string.fragment_fixmeta_change_album_art_dialog_title)
                            .setItems(
                                    R.array.fragment_fixmeta_change_album_art,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {
                                            switch (which) {
                                            case 0:

                                                try {
                                                    // Change cover from pane
                                                    sendActivityAction(FixMetadataActivity.PANE_COVERART);
                                                } catch (Exception e) {
                                                    AppLogger
                                                            .error(getTAG(),
                                                                    e.getMessage(),
                                                                    e);
                                                }
                                                break;
                                            case 1:
                                                try {
                                                    // Change cover from gallery
                                                    Intent intent = new Intent(
                                                            Intent.ACTION_PICK,
                                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                    // The picked image comes back through
                                                    // onActivityResult under REQUEST_GALLERY, which
                                                    // starts ImportCoverThread.
                                                    startActivityForResult(
                                                            intent, REQUEST_GALLERY);
                                                } catch (Exception e) {
                                                    AppLogger
                                                            .error(getTAG(),
                                                                    e.getMessage(),
                                                                    e);
                                                }
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;
                case R.id.fragment_fetch_metadata_button:
                    if (enabled) {
                        // Button is hidden
                        return;
                    }
                    // Without a connection, a randomly chosen no-connection message is shown and
                    // nothing is fetched.
                    if (!NetworkUtils.isNetworkConnected(getActivity())) {
                        Toast.makeText(
                                getActivity(),
                                ConfigManager.getRandomStringItem(getActivity(),
                                        R.array.mxm_error_noconnection),
                                Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    // A new task is created for each click and earlier fetches are not cancelled;
                    // each task stores its own result in the activity when it finishes.
                    FetchMetadataTask task = new FetchMetadataTask(
                            (FixMetadataActivity) getActivity(),
                            FixMetadataFragment.this);
                    AsyncTaskUtils.executeOnThreadPool(task, new Void[0]);
                    break;
                default:
                    break;
                }

            } catch (Exception e) {
                AppLogger
                        .error(getTAG(), e.getMessage(), e);
            }
        }
    }

    /**
     * Saves the form to the audio files. onPreExecute copies the eight field texts on the UI
     * thread, doInBackground passes those copies to applyMetadata, and the keepRunning flag,
     * cleared by the dialog's Cancel button or by onCancelled, lets applyMetadata stop between
     * steps and keeps onPostExecute from finishing the activity.
     */
    static class SaveMetadataTask extends AsyncTask<Void, Void, SaveResult> {
        private WeakReference<FixMetadataFragment> fragmentRef = null;

        private String titleText = null;
        private String albumNameText = null;
        private String artistName = null;
        private String albumArtistText = null;
        private String yearText = null;
        private String discNumberText = null;
        private String trackNumberText = null;
        private String genreText = null;

        /**
         * Number of tracks processed, shown on the horizontal bar; it starts at 0 for each task
         * instance.
         */
        private int progress = 0;

        /**
         * Set to true in onPreExecute and cleared by Cancel or onCancelled; applyMetadata checks
         * it before loading entries, before each track and after each cover write.
         */
        private boolean keepRunning = true;
        private ProgressDialog progressDialog = null;

        private SaveMetadataTask(FixMetadataFragment fragment) {
            this.fragmentRef = new WeakReference<FixMetadataFragment>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // The cache clear and the GC request run even if the fragment turns out to be gone,
            // because they come before the checks.
            AlbumArtLoader.getAlbumArtLoader().clearCache();
            System.gc();

            FixMetadataFragment fragment = null;
            if (fragmentRef == null) {
                fragment = null;
            } else {
                fragment = fragmentRef.get();
            }
            // A cleared weak reference stays cleared, so when the fragment is gone here
            // doInBackground also returns an empty result and no file is touched.
            if (fragment == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            // Views are read here on the UI thread; the background step uses only these copies, so
            // text typed while the save runs is not written.
            titleText = fragment.titleEdit.getText().toString();
            albumNameText = fragment.albumEdit.getText().toString();
            artistName = fragment.artistEdit.getText().toString();
            albumArtistText = fragment.albumArtistEdit.getText().toString();
            yearText = fragment.yearEdit.getText().toString();
            discNumberText = fragment.discNumberEdit.getText().toString();
            trackNumberText = fragment.trackNumberEdit.getText().toString();
            genreText = fragment.genreEdit.getText().toString();

            keepRunning = true;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppLogger
                            .error(getTAG(), "FixMetadataFragment.onPreExecute", e);
                }
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.fragment_fix_metadata_progress_title);
            // With setCancelable(false), back presses and taps outside the dialog are ignored, so
            // the Cancel button is the dialog's only way to stop the save.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    activity.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FixMetadataFragment fragment = null;
                            if (fragmentRef == null) {
                                fragment = null;
                            } else {
                                fragment = fragmentRef.get();
                            }
                            if (fragment == null) {
                                return;
                            }
                            // fragment.saveTask is normally this task, stored by
                            // onOptionsItemSelected. cancel(true) interrupts the worker and, by
                            // the AsyncTask contract, leads to onCancelled instead of
                            // onPostExecute, so the activity is not finished and no toasts appear.
                            if (fragment.saveTask != null) {
                                fragment.saveTask.cancel(true);
                            }
                            keepRunning = false;
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            // With more than one track the dialog becomes a determinate bar whose maximum is
            // trackCount, so a 12-track album moves it from 0 to 12 one step per track; a single
            // track gets an indeterminate dialog with a message instead.
            if (fragment.trackCount > 1) {

                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setIndeterminate(false);
                progressDialog.setMax(fragment.trackCount);

            } else {
                progressDialog.setMessage(activity
                        .getString(R.string.fragment_fix_metadata_progress_msg));
            }

            progressDialog.show();

        }

        @Override
        protected SaveResult doInBackground(Void... params) {
            Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());

            SaveResult result = new SaveResult();

            FixMetadataFragment fragment = null;
            if (fragmentRef == null) {
                fragment = null;
            } else {
                fragment = fragmentRef.get();
            }
            if (fragment == null) {
                return result;
            }

            Activity activity = fragment.getActivity();

            if (activity == null) {
                return result;
            }

            // A cancel that lands before the background step starts returns an empty result
            // without touching any file.
            if (!keepRunning) {
                return result;
            }

            // A CloneNotSupportedException from cloning a TrackEntry is logged, and the empty
            // SaveResult built above is returned, so no toasts follow.
            try {
                result = applyMetadata(titleText, albumNameText, artistName, albumArtistText,
                        yearText, discNumberText, trackNumberText, genreText);
            } catch (CloneNotSupportedException e) {
                AppLogger.errorWithThrowable(getTAG(),
                        "applyMetadata CloneNotSupportedException", e);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Each call moves the bar forward by one; the counter lives on this task, so a new
            // save starts again from zero.
            progress++;
            progressDialog.setProgress(progress);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(SaveResult result) {
            // The dialog is dismissed first, even when the fragment is already gone.
            super.onPostExecute(result);

            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppLogger
                            .error(getTAG(), "FixMetadataFragment.onPostExecute", e);
                }
                progressDialog = null;
            }

            FixMetadataFragment fragment = null;
            if (fragmentRef == null) {
                fragment = null;
            } else {
                fragment = fragmentRef.get();
            }
            if (fragment == null) {
                return;
            }

            Activity activity = fragment.getActivity();

            if (activity == null) {
                return;
            }

            String toast = null;

            // The confirm event is sent for every save that reaches this point, before keepRunning
            // is looked at.
            fragment.trackEditInfoConfirm();

            // Finishing comes first, and the toasts use the activity as their context afterwards.
            // Each failure kind with a nonzero count gets one long toast with a plural message
            // formatted with that count: for example 2 unsupported files and 1 missing file give
            // two toasts. Verification failures are counted but produce no toast.
            if (keepRunning) {
                activity.finish();

                if (result.getEditFailureCount() > 0) {
                    // Something went wrong
                    toast = fragment.getResources().getQuantityString(
                            R.plurals.Nunable_to_edit_info_tracks,
                            result.getEditFailureCount(),
                            result.getEditFailureCount());
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }

                if (result.getUnsupportedCount() > 0) {
                    // File not supported
                    toast = fragment.getResources()
                            .getQuantityString(
                                    R.plurals.Nfile_not_supported_edit_info,
                                    result.getUnsupportedCount(),
                                    result.getUnsupportedCount());
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }

                if (result.getGenericFailureCount() > 0) {
                    // Generic failure
                    toast = fragment.getResources().getQuantityString(
                            R.plurals.Nunable_to_edit_info_track_generic,
                            result.getGenericFailureCount(),
                            result.getGenericFailureCount());
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }

                if (result.getMalformedCount() > 0) {
                    // Malformed file
                    toast = fragment.getResources()
                            .getQuantityString(
                                    R.plurals.Nunable_to_edit_info_track_file_malformed,
                                    result.getMalformedCount(),
                                    result.getMalformedCount());
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }

                if (result.getNotFoundCount() > 0) {
                    // File not found
                    toast = fragment.getResources().getQuantityString(
                            R.plurals.Nunable_to_edit_info_track_file_not_found,
                            result.getNotFoundCount(),
                            result.getNotFoundCount());
                    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        @Override
        protected void onCancelled(SaveResult result) {
            // Runs in place of onPostExecute after cancel(true); it only stops the loop and closes
            // the dialog, leaving the activity open with whatever files were already written.
            keepRunning = false;
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    AppLogger
                            .error(getTAG(), "FixMetadataFragment.onCancelled", e);
                }
                progressDialog = null;
            }
        }

        /**
         * Apply metadata to all tracks.
         * 
         * @return the counts of the failures
         * @throws CloneNotSupportedException
         */
        private SaveResult applyMetadata(
                String titleText,
                String albumNameText,
                String artistNameText,
                String albumArtistText,
                String yearText,
                String discNumberText,
                String trackNumberText,
                String genreText) throws CloneNotSupportedException {
            SaveResult result = new SaveResult();

            if (!keepRunning) {
                return result;
            }

            FixMetadataFragment fragment = null;
            if (fragmentRef == null) {
                fragment = null;
            } else {
                fragment = fragmentRef.get();
            }
            if (fragment == null) {
                return result;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return result;
            }

            // Spaces around the title, artist, album artist, year, disc number, track number and
            // genre are dropped before they are written.
            String trackText = titleText.trim();
            String artistNameStr = artistNameText.trim();
            String albumArtistTxt = albumArtistText.trim();
            String yearTextStr = yearText.trim();
            String discNumberStr = discNumberText.trim();
            String trackNumberStr = trackNumberText.trim();
            String genreTextStr = genreText.trim();

            // Album mode is read from the fragment at save time, as populateFields last set it
            // from the activity.
            boolean fixEntireAlbum = fragment.multipleTracks;

            ArrayList<TrackEntry> entries = new ArrayList<TrackEntry>();

            // In album mode every track of the current album id is loaded and edited; otherwise a
            // clone of the current track is the only entry, so fragment.currentTrack itself is
            // left unchanged.
            if (fixEntireAlbum) {
                entries = SpotifyHelper.getAlbumTracks(activity,
                        fragment.currentTrack.getAlbumId(),
                        0);
            } else {
                TrackEntry entryClone = (TrackEntry) fragment.currentTrack.clone();
                entries.add(entryClone);
            }
            if (!keepRunning) {
                return result;
            }

            // The cover is decoded once, before the loop, and shared by every track; it is
            // recycled after the loop. A null bitmap means no new cover was chosen, and then no
            // cover is written.
            Bitmap bitmap = loadCoverBitmap();
            if (bitmap != null) {
                AppLogger.info(
                        getTAG(),
                        "save bitmap - w: "
                                + bitmap.getWidth()
                                + " - h: "
                                + bitmap.getHeight());
            }

            for (TrackEntry entry : entries) {

                if (!keepRunning) {
                    return result;
                }

                // Each entry is cloned again, so entry keeps the file's old values for the result
                // intent and the preferences, while newEntry carries the edits.
                TrackEntry newEntry = (TrackEntry) entry.clone();

                // In album mode each track keeps its own title, disc number and track number, and
                // only the shared fields are replaced: for a three-track album renamed to "Live",
                // all three get album "Live" and keep their old titles.
                newEntry.setTitle(fixEntireAlbum ? entry.getTitle() : trackText);
                newEntry.setAlbum(albumNameText);
                newEntry.setArtist(artistNameStr);
                newEntry.setAlbumArtist(albumArtistTxt);
                newEntry.setGenre(genreTextStr);
                newEntry.setYear(yearTextStr);
                newEntry.setDiscNumber(fixEntireAlbum ? entry.getDiscNumber()
                        : discNumberStr);
                newEntry.setTrackNumber(fixEntireAlbum ? entry.getTrackNumber()
                        : trackNumberStr);

                // Write the tags to the file
                try {

                    // Tags are written to the file at the entry's path; an exception here skips
                    // every later step for this track, including the media store update and the
                    // cover.
                    SpotifyHelper.saveTrack(activity,
                            newEntry.getPath(), newEntry);

                } catch (Exception e) {
                    e.printStackTrace();

                    // The path and every tag value are logged along with the exception, so each
                    // failure record carries the full input.
                    ScrobbleLogger.log(String.format("Path = '%s'",
                            newEntry.getPath()));
                    ScrobbleLogger.log(String.format("Track name = '%s'",
                            newEntry.getTitle()));
                    ScrobbleLogger.log(String.format("Album name = '%s'",
                            newEntry.getAlbum()));
                    ScrobbleLogger.log(String.format("Artist name = '%s'",
                            newEntry.getArtist()));
                    ScrobbleLogger.log(String.format("Album Artist name = '%s'",
                            newEntry.getAlbumArtist()));
                    ScrobbleLogger.log(String.format("Genre = '%s'",
                            newEntry.getGenre()));
                    ScrobbleLogger.log(String.format("Year = '%s'",
                            newEntry.getYear()));
                    ScrobbleLogger.log(String.format("Disc number = '%s'",
                            newEntry.getDiscNumber()));
                    ScrobbleLogger.log(String.format("Track number = '%s'",
                            newEntry.getTrackNumber()));
                    ScrobbleLogger.logException(e);

                    // The exception type picks the failure counter. FileNotFoundException counts
                    // as not found. UnableToCreateFileException counts as an edit failure on
                    // KitKat (API 19) and as generic on other versions. CannotReadException counts
                    // as malformed when its cause is NullBoxIdException and as unsupported
                    // otherwise. InvalidAudioFrameException counts as malformed, and anything else
                    // as generic. The bar still moves forward so the count reaches its end.
                    if (e instanceof FileNotFoundException) {
                        result.incrementNotFound();
                    } else if (e instanceof UnableToCreateFileException) {
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                            result.incrementEditFailure();
                        } else {
                            result.incrementGenericFailure();
                        }
                    } else if (e instanceof CannotReadException) {
                        if (e.getCause() != null
                                && e.getCause() instanceof NullBoxIdException) {
                            result.incrementMalformed();
                        } else {
                            result.incrementUnsupported();
                        }
                    } else if (e instanceof InvalidAudioFrameException) {
                        result.incrementMalformed();
                    } else {
                        result.incrementGenericFailure();
                    }
                    this.onProgressUpdate();
                    continue;
                }

                // Check Metadata
                boolean areMetadataUpdated = MusicHelper.updateTrackMetadata(
                        activity, newEntry);
                if (!areMetadataUpdated) {
                    result.incrementVerifyFailure();
                    this.onProgressUpdate();
                    continue;
                }

                // Clear Cover Art in cache, force a refresh
                SpotifyHelper.clearAlbumCover(activity, newEntry.getTrackId());

                FixMetaCtaUtils.incrementCount(activity, newEntry.getPath(),
                        newEntry.getTrackId());

                // The media store row for the track id is queried for its current album id; if
                // there is no row or the query fails, the entry's earlier album id stays. Only
                // column 0, ALBUM_ID, is read, and the cover file and the preferences below use
                // this id.
                long albumId = newEntry.getAlbumId();

                // Obtain the real album_id from the track
                Cursor trackCursor = null;
                try {
                    String[] projection = {
                            MediaStore.Audio.Media.ALBUM_ID,
                            MediaStore.Audio.Media.ARTIST_ID
                    };

                    Uri trackUri = ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            newEntry.getTrackId());

                    trackCursor = activity.getContentResolver().query(
                            trackUri,
                            projection,
                            null,
                            null,
                            null);

                    if (trackCursor != null && trackCursor.moveToFirst()) {
                        albumId = trackCursor.getLong(0);
                        trackCursor.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                newEntry.setAlbumId(albumId);

                boolean coverApplied = false;

                // The cover file is saved under the resolved album id, and the loader's cached art
                // for that album is evicted so the next load reads the new file. When a path comes
                // back, applyCoverArt gets the audio file's path and the saved cover's path.
                // coverApplied stays false when no bitmap was chosen or no path was returned.
                if (bitmap != null) {
                    // Save the cover with the new albumId
                    String albumArt = SpotifyHelper.saveAlbumArt(activity,
                            newEntry.getAlbumId(),
                            bitmap, true);
                    AlbumArtLoader.getAlbumArtLoader().evictAlbumArt(-1,
                            newEntry.getAlbumId());

                    if (!StringHelper.isBlank(albumArt)) {
                        coverApplied = SpotifyHelper.applyCoverArt(
                                activity.getApplicationContext(),
                                entry.getPath(),
                                albumArt);

                        Log.d("tag", String.valueOf(coverApplied));
                    }
                }

                // A cancel after the cover write stops here, before the preferences and the result
                // intent, so the last track can have new tags and a new cover but no result.
                if (!keepRunning) {
                    return result;
                }

                // Save track preferences
                fragment.saveTrackPreferences(entry, newEntry);

                // Send result intent
                Intent intent = new Intent();

                // setResult runs on every pass and replaces the previous result, so after a
                // five-track album the activity result carries only the fifth track's original and
                // new entries; EXTRA_FIX_ALL_ALBUM tells the receiver that the whole album was
                // edited.
                intent.setAction("ACTION_RELOAD_COVERART");
                intent.putExtra(FixMetadataActivity.EXTRA_ORIGINAL_METADATA,
                        entry);
                intent.putExtra(FixMetadataActivity.EXTRA_NEW_METADATA,
                        newEntry);
                intent.putExtra(FixMetadataActivity.EXTRA_COVERART_FIXED,
                        coverApplied);
                intent.putExtra(FixMetadataActivity.EXTRA_FIX_ALL_ALBUM,
                        fixEntireAlbum);

                activity.setResult(Activity.RESULT_OK, intent);

                // A single-track save moves nothing here, since its dialog shows a message rather
                // than a bar.
                if (fragment.trackCount > 1) {
                    this.onProgressUpdate();
                }

            }

            // Recycled once here, after the last track; every track above used this same bitmap.
            if (bitmap != null) {
                bitmap.recycle();
            }

            // Remove the genres no longer used
            if (FixMetadataFragment.isFixFeatureEnabled()) {
                try {
                    removeUnusedGenres();
                } catch (Exception e) {
                    // Do nothing
                }
            }

            return result;
        }

        /**
         * Decodes the cover to write. A pane choice (albumCoverArt) is fetched from its cover URL;
         * otherwise an imported URI is read through the content resolver; both ask for 800 by 800.
         * With neither set it returns null and no cover is written, and URL or I/O errors are
         * logged and also give null. It runs on the save task's worker thread, so the network read
         * does not block the UI.
         */
        private Bitmap loadCoverBitmap() {
            if (fragmentRef == null) {
                return null;
            }

            FixMetadataFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return null;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return null;
            }
            Bitmap bitmap = null;

            try {
                if (fragment.albumCoverArt != null) {
                    String coverUrl = null;

                    if (fragment.albumCoverArt.hasPreviewUrl()) {
                        coverUrl = fragment.albumCoverArt.getCoverUrl();
                    } else {
                        coverUrl = fragment.albumCoverArt.getCoverUrl();
                    }

                    if (!StringHelper.isBlank(coverUrl)) {

                        int size = 800;

                        // Lollipop and later hand the URL to BitmapUtils.loadBitmap; earlier
                        // versions open the URL stream and decode it with
                        // BitmapUtils.decodeStream.
                        if (ViewUtils.isLollipopOrLater()) {
                            bitmap = BitmapUtils.loadBitmap(new URL(coverUrl),
                                    size, size);
                        } else {
                            bitmap = BitmapUtils.decodeStream(new URL(coverUrl)
                                    .openStream(),
                                    size,
                                    size,
                                    null);
                        }
                    }
                } else if (fragment.importedUri != null) {

                    int size = 800;

                    bitmap = BitmapUtils.loadBitmapFromUri(activity.getContentResolver(),
                            fragment.importedUri, size, size, null);
                }

            } catch (MalformedURLException e) {
                AppLogger.infoWithThrowable(getTAG(), e.getMessage(), e);
            } catch (IOException e) {
                AppLogger.infoWithThrowable(getTAG(), e.getMessage(), e);
            }

            return bitmap;
        }

        /**
         * Walks the media store genres in name order, asks getGenreTrackCount how many tracks use
         * each one, and deletes any genre whose count is below 1, logging each name removed.
         */
        private void removeUnusedGenres() {
            if (fragmentRef == null) {
                return;
            }

            FixMetadataFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            // Check if the specified genre is used by 0 tracks, and eventually delete it
            try {
                String[] mCursorCols = new String[] {
                        MediaStore.Audio.Genres._ID,
                        MediaStore.Audio.Genres.NAME
                };

                Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
                Cursor cursor = activity
                        .getContentResolver()
                        .query(genresUri, mCursorCols, null, null,
                                MediaStore.Audio.Genres.NAME);
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long genreId = cursor.getLong(0);
                        String genreName = cursor.getString(1);
                        int genreUsage = SpotifyHelper.getGenreTrackCount(activity, genreId);
                        // A genre whose count comes back 0 is deleted by a selection on its _ID
                        // column, for example "_id=42"; a count of 1 or more keeps it.
                        if (genreUsage < 1) {
                            int afRows = activity.getContentResolver()
                                    .delete(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                                            MediaStore.Audio.Genres._ID + "=" + genreId, null);
                            if (afRows > 0) {
                                AppLogger.info(getTAG(),
                                        "Removed genre -> " + genreName);
                            }
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failure counts for one save run, filled by applyMetadata on the worker thread and read by
     * onPostExecute once the run ends. Each track adds at most one to one counter, so the counts
     * add up to at most the number of tracks edited.
     */
    static class SaveResult {
        private int unsupportedCount = 0;
        private int editFailureCount = 0;
        private int notFoundCount = 0;
        private int malformedCount = 0;
        private int genericFailureCount = 0;
        private int verifyFailureCount = 0;

        private SaveResult() {
        }

        int getUnsupportedCount() {
            return unsupportedCount;
        }

        int getEditFailureCount() {
            return editFailureCount;
        }

        int getGenericFailureCount() {
            return genericFailureCount;
        }

        int getNotFoundCount() {
            return notFoundCount;
        }

        int getMalformedCount() {
            return malformedCount;
        }

        void incrementUnsupported() {
            unsupportedCount++;
        }

        void incrementEditFailure() {
            editFailureCount++;
        }

        void incrementVerifyFailure() {
            verifyFailureCount++;
        }

        void incrementGenericFailure() {
            genericFailureCount++;
        }

        void incrementNotFound() {
            notFoundCount++;
        }

        void incrementMalformed() {
            malformedCount++;
        }
    };

    /**
     * Request code that onActivityResult matches for the image picker started by ClickHandler.
     */
    private static final int REQUEST_GALLERY = 100;

    /**
     * Kept in a field because Picasso holds targets only weakly; a target created for each call
     * could be collected before its load completes.
     */
    private CoverTarget coverTarget = new CoverTarget();
    private ClickHandler clickHandler = new ClickHandler();

    /**
     * Number of tracks the save reports progress for. It stays 1 for single-track edits and is set
     * from the album's track count in populateFields for album mode, where any value above 1
     * switches the save dialog to a bar.
     */
    private int trackCount = 1;

    private EditText titleEdit = null;
    private EditText albumEdit = null;
    private EditText artistEdit = null;
    private EditText albumArtistEdit = null;
    private EditText yearEdit = null;
    private EditText discNumberEdit = null;
    private EditText trackNumberEdit = null;
    private EditText genreEdit = null;

    private FloatingActionButtonView fixCoverButton = null;

    private ImageView coverImage = null;
    private ImageView coverBackground = null;
    private View coverTouchable = null;
    private View coverBackgroundTouchable = null;

    private FloatLabelLayout albumFloat = null;
    private TextView albumWarningLabel = null;

    private FloatLabelLayout yearFloat = null;
    private FloatLabelLayout discNumberFloat = null;
    private FloatLabelLayout albumArtistFloat = null;
    private FloatLabelLayout titleFloat = null;
    private FloatLabelLayout genreFloat = null;

    private FloatLabelLayout trackNumberFloat = null;
    private FloatLabelLayout artistFloat = null;

    private TextView fetchButton = null;

    /**
     * Dialog shown while fetching; it is separate from the dialog that SaveMetadataTask creates
     * and owns.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Copy of the activity's original metadata, refreshed by populateFields; applyMetadata clones
     * it or uses its album id.
     */
    private TrackEntry currentTrack = null;

    /**
     * The activity's new metadata, preferred over currentTrack when the edits are filled.
     */
    private TrackEntry selectedTrack = null;

    /**
     * Album mode: the save applies to every track of currentTrack's album, and the title, disc and
     * track number fields are hidden.
     */
    private boolean multipleTracks = false;

    /**
     * Cover picked in the activity's pane. loadCoverArt checks importedUri before this field,
     * while loadCoverBitmap checks this field first; applyImportedUri clears it so both use the
     * imported image after a gallery pick.
     */
    private MXMCoreAlbumCoverArt albumCoverArt = null;

    /**
     * The latest save task; a new save cancels the previous one, and onDestroyView and the
     * dialog's Cancel button cancel it.
     */
    private AsyncTask<Void, Void, SaveResult> saveTask = null;

    private Uri importedUri = null;
    /**
     * Latest import thread; a new gallery result or onDestroy interrupts it before the reference
     * is replaced or cleared.
     */
    private ImportCoverThread importThread = null;

    /**
     * getFixActivity calls super.getHostActivity rather than this override, so the call does not
     * loop back here.
     */
    @Override
    public MxmBaseActivity getHostActivity() {
        return getFixActivity();
    }

    /**
     * Check fixmeta feature availability
     */
    public static boolean isFixFeatureEnabled() {
        // ICE_CREAM_SANDWICH is API 14; below it the genre field is hidden and unused genres are
        // not removed after a save.
        return ViewUtils.isApiAtLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH);
    }

    public static String getTAG() {
        return getTAG(null);
    }

    /**
     * For example getTAG(".save") returns the class's full name followed by ".save", and null
     * returns the class name alone.
     */
    public static String getTAG(String addTag) {
        return addTag != null ? FixMetadataFragment.class.getName() + addTag
                : FixMetadataFragment.class.getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null state means a first creation, so the show event is not sent again when the
        // fragment is recreated after a configuration change.
        if (savedInstanceState == null) {
            // Analytics
            trackEditInfoShow();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_fix_metadata)
                .withLoaderVisible(true)
                .withGeneralError()
                .build(getActivity(), container);
    }

    /**
     * Looks up and styles every view of the form, attaches the shared click handler, and adjusts
     * the cover, the toolbar and the side padding for a transparent status bar and for large
     * screens. Every FloatLabelLayout gets the same side padding.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();

        Typeface robotoRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());

        coverBackground = (ImageView) getContentView().findViewById(R.id.fragment_fixmeta_cover_bg);
        coverBackgroundTouchable = getContentView().findViewById(R.id.fragment_fixmeta_cover_bg_touchable);

        coverBackgroundTouchable.setOnClickListener(this.clickHandler);

        coverImage = (ImageView) getContentView().findViewById(R.id.fragment_fixmeta_cover);
        coverTouchable = getContentView().findViewById(R.id.fragment_fixmeta_cover_touchable);

        coverTouchable.setOnClickListener(this.clickHandler);

        // With a transparent status bar the cover's top margin grows by the status bar height, so
        // the cover starts below the bar.
        if (this.getFixActivity().isStatusBarTransparent()) {
            ViewGroup.MarginLayoutParams marginParams =
                    (ViewGroup.MarginLayoutParams) coverImage.getLayoutParams();
            marginParams.topMargin += ViewUtils.getStatusBarHeight(this.getActivity());
        }

        fixCoverButton = (FloatingActionButtonView) getContentView().findViewById(R.id.fragment_fixmeta_fixcover);
        fixCoverButton.setOnClickListener(this.clickHandler);

        if (fixCoverButton != null) {
            fixCoverButton.setColor(Color.parseColor("#EB5532"));
            fixCoverButton.setDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.ic_fab_fixcoverart));
            fixCoverButton.setSmall(true);
        }

        albumWarningLabel = (TextView) getContentView().findViewById(R.id.fragment_fixmeta_album_warning_label);
        albumWarningLabel.setTypeface(robotoRegular);

        // Large screens indent every field and the fetch button by margin_xlarge on both sides;
        // other screens use 0.
        int sidePadding = 0;
        if (ViewUtils.isLargeScreen(getActivity())) {
            sidePadding = getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
        }
        Toolbar toolbar = (Toolbar) getContentView().findViewById(R.id.toolbar);
        toolbar.getLayoutParams().height = ToolbarUtils.getActionBarSize(getActivity());
        // The toolbar grows by the status bar height and takes that height as top padding, so its
        // items sit below the bar while the toolbar itself extends under it.
        if (this.getFixActivity().isStatusBarTransparent()) {
            toolbar.getLayoutParams().height += ViewUtils.getStatusBarHeight(this.getActivity());
            toolbar.setPadding(
                    toolbar.getPaddingLeft(),
                    ViewUtils.getStatusBarHeight(this.getActivity()),
                    toolbar.getPaddingRight(),
                    toolbar.getPaddingBottom());
        }

        AppBarLayout appBarLayout = (AppBarLayout) getContentView().findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout app, int offset) {
                try {
                    int appBarHeight = app.getHeight();
                    int toolbarHeight = getContentView().findViewById(R.id.toolbar).getHeight();
                    // The button is enabled while the visible app bar is at least two toolbar
                    // heights tall; the offset is 0 when the bar is expanded and negative while it
                    // collapses. For example, a 600 px app bar and a 150 px toolbar stay enabled
                    // down to an offset of -300 and are disabled at -350, since 250 is below 300.
                    boolean enabled = (appBarHeight + offset) >= (2 * toolbarHeight);
                    fixCoverButton.setEnabled(enabled);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        titleFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_title_float);
        titleFloat.getEditText().setTypeface(robotoRegular);
        titleFloat.setPadding(sidePadding, titleFloat.getPaddingTop(), sidePadding, titleFloat.getPaddingBottom());
        titleEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_title);
        titleEdit.setTypeface(robotoRegular);

        albumFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_album_float);
        albumFloat.getEditText().setTypeface(robotoRegular);
        albumFloat.setPadding(sidePadding, albumFloat.getPaddingTop(), sidePadding, albumFloat.getPaddingBottom());
        albumEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_album);
        albumEdit.setTypeface(robotoRegular);

        artistFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_artist_float);
        artistFloat.getEditText().setTypeface(robotoRegular);
        artistFloat.setPadding(sidePadding, artistFloat.getPaddingTop(), sidePadding, artistFloat.getPaddingBottom());
        artistEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_artist);
        artistEdit.setTypeface(robotoRegular);

        albumArtistFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_albumartist_float);
        albumArtistFloat.getEditText().setTypeface(robotoRegular);
        albumArtistFloat.setPadding(sidePadding, albumArtistFloat.getPaddingTop(), sidePadding, albumArtistFloat.getPaddingBottom());
        albumArtistEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_albumartist);
        albumArtistEdit.setTypeface(robotoRegular);

        yearFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_year_float);
        yearFloat.getEditText().setTypeface(robotoRegular);
        yearFloat.setPadding(sidePadding, yearFloat.getPaddingTop(), sidePadding, yearFloat.getPaddingBottom());
        yearEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_year);
        yearEdit.setTypeface(robotoRegular);

        discNumberFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_disc_number_float);
        discNumberFloat.getEditText().setTypeface(robotoRegular);
        discNumberFloat.setPadding(sidePadding, discNumberFloat.getPaddingTop(), sidePadding, discNumberFloat.getPaddingBottom());
        discNumberEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_disc_number);
        discNumberEdit.setTypeface(robotoRegular);

        trackNumberFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_track_number_float);
        trackNumberFloat.getEditText().setTypeface(robotoRegular);
        trackNumberFloat.setPadding(sidePadding, trackNumberFloat.getPaddingTop(), sidePadding, trackNumberFloat.getPaddingBottom());
        trackNumberEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_track_number);
        trackNumberEdit.setTypeface(robotoRegular);

        genreFloat = (FloatLabelLayout) getContentView().findViewById(R.id.fragment_fixmeta_genre_float);
        genreFloat.getEditText().setTypeface(robotoRegular);
        genreFloat.setPadding(sidePadding, genreFloat.getPaddingTop(), sidePadding, genreFloat.getPaddingBottom());
        genreEdit = (EditText) getContentView().findViewById(R.id.fragment_fixmeta_genre);
        genreEdit.setTypeface(robotoRegular);

        // Below API 14 the genre field is hidden, and the save then writes whatever genre text the
        // hidden edit still holds.
        if (!isFixFeatureEnabled()) {
            genreFloat.setVisibility(View.GONE);
        }

        fetchButton = (TextView) getContentView().findViewById(R.id.fragment_fetch_metadata_button);
        fetchButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        fetchButton.setOnClickListener(this.clickHandler);

        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) fetchButton.getLayoutParams();
        marginParams.rightMargin += sidePadding;
        marginParams.leftMargin += sidePadding;

        // Hidden when music ID is optional; populateFields repeats this check and also hides the
        // button in album mode.
        boolean enabled = ConfigManager.isMusicIdOptional();
        fetchButton.setVisibility(enabled ? View.GONE : View.VISIBLE);

        // In landscape the cover is sized here; in portrait onActivityCreated sizes it.
        if (ViewUtils.isLandscape(getActivity())) {
            this.layoutCoverArt();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ToolbarUtils.setTitle(getFixActivity(), "");

        if (ViewUtils.isPortrait(this.getActivity())) {
            this.layoutCoverArt();
        }
    }

    @Override
    public void onStart() {
        // populateFields runs before super.onStart on each start, including a return from the
        // image picker, so the fields and the cover are reloaded from the activity's state.
        populateFields();

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs after populateFields has run in onStart, so on each resume the activity's new
        // metadata is first copied into the fields and then rebuilt from them.
        applyFieldsToEntry();

        // The cover button's listener, removed on pause, is set again.
        fixCoverButton.setOnClickListener(this.clickHandler);
    }

    @Override
    public void onPause() {
        super.onPause();

        coverImage.setOnClickListener(null);
        fixCoverButton.setOnClickListener(null);
    }

    @Override
    public void onDestroyView() {
        // Cancelling during view teardown sends the save to onCancelled, which closes its own
        // dialog; dismissProgressDialog closes a fetch dialog.
        if (saveTask != null) {
            saveTask.cancel(true);
        }
        dismissProgressDialog();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Interrupting sets the worker's flag, which its runOnUiThread checks before posting.
        if (importThread != null) {
            importThread.interrupt();
            importThread = null;
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_GALLERY:
            // Only a successful pick starts an import, and a cancelled picker leaves the cover as
            // it was. Any running import is interrupted first and its reference replaced.
            if (resultCode == Activity.RESULT_OK) {
                if (importThread != null) {
                    importThread.interrupt();
                    importThread = null;
                }

                importThread = new ImportCoverThread(this, data.getData());
                importThread.start();
            }
            break;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Ask for confirmation when fetched results are present
        try {
            // When fetched results exist, the back press asks before leaving. The discard button
            // finishes the activity; the cancel button shares the listener, but its case is not
            // handled, so it only closes the dialog. Returning true consumes the back press;
            // without results the parent's handling applies.
            ArrayList<TrackEntry> results = getFixActivity().getResults();
            if (results != null && !results.isEmpty()) {
                DialogBuilder.AlertDialogBuilder builder =
                        new DialogBuilder.AlertDialogBuilder(getActivity());
                builder.setMessage(R.string.fix_metadata_dialog_back_msg);
                DialogInterface.OnClickListener btnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:
                            try {
                                getActivity().finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                };
                builder.setNegativeButton(R.string.fix_metadata_dialog_back_cancel, btnClickListener);
                builder.setPositiveButton(R.string.fix_metadata_dialog_back_discard, btnClickListener);
                builder.show();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onBackPressed();
    }

    /**
     * Casts MXMFragment's host activity; for a host of any other type the cast throws
     * ClassCastException.
     */
    public FixMetadataActivity getFixActivity() {
        return (FixMetadataActivity) super.getHostActivity();
    }

    /**
     * Copies the activity's state into the fragment's fields and views, and returns early when
     * detached. Album mode also sets trackCount, shows the warning label with the count, and hides
     * the per-track fields and the fetch button; otherwise those are shown and the fetch button
     * follows the music ID setting.
     */
    public void populateFields() {
        if (getActivity() == null) {
            return;
        }

        this.currentTrack = getFixActivity().getOriginalMetadata();
        this.selectedTrack = getFixActivity().getNewMetadata();
        this.multipleTracks = getFixActivity().isFixEntireAlbum();
        this.albumCoverArt = getFixActivity().getSelectedCoverArt();
        this.importedUri = getFixActivity().getSelectedCoverUri();

        // Load the cover art
        loadCoverArt();

        // Populate track and album edits
        TrackEntry current = selectedTrack != null ? selectedTrack : currentTrack;

        // The selected entry wins when it is set, so fetched or previously written values replace
        // the original ones in all eight edits.
        this.titleEdit.setText(current.getTitle());
        this.albumEdit.setText(current.getAlbum());
        this.artistEdit.setText(current.getArtist());
        this.albumArtistEdit.setText(current.getAlbumArtist());
        this.yearEdit.setText(current.getYear());
        this.discNumberEdit.setText(current.getDiscNumber());
        this.trackNumberEdit.setText(current.getTrackNumber());
        this.genreEdit.setText(current.getGenre());

        if (multipleTracks) {

            // For example, an album of 12 tracks sets trackCount to 12, shows the plural message
            // formatted with 12, and turns the save dialog into a bar of 12 steps.
            this.trackCount = SpotifyHelper.getTrackCount(getActivity(), currentTrack.getAlbumId());

            String msg = null;
            msg = getResources().getQuantityString(R.plurals.Nsongfixmeta, this.trackCount,
                    this.trackCount);

            this.albumWarningLabel.setText(msg);
            this.albumWarningLabel.setVisibility(View.VISIBLE);

            this.titleFloat.setVisibility(View.GONE);
            this.discNumberFloat.setVisibility(View.GONE);
            this.trackNumberFloat.setVisibility(View.GONE);
            this.fetchButton.setVisibility(View.GONE);

        } else {
            this.albumWarningLabel.setVisibility(View.GONE);

            this.titleFloat.setVisibility(View.VISIBLE);
            this.discNumberFloat.setVisibility(View.VISIBLE);
            this.trackNumberFloat.setVisibility(View.VISIBLE);

            boolean hidden = ConfigManager.isMusicIdOptional();
            this.fetchButton.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }

        showContent();
    }

    @Override
    public boolean accepts(Object object) {
        // The form is valid when album and artist are not blank and the title is not blank or the
        // title edit itself is not VISIBLE. On failure a short empty-field toast appears and false
        // is returned, which stops the save. The argument is not used.
        boolean validTitle = !StringHelper.isBlank(titleEdit.getText().toString())
                || (titleEdit.getVisibility() != View.VISIBLE);
        boolean validAlbum = !StringHelper.isBlank(albumEdit.getText().toString());
        boolean validArtist = !StringHelper.isBlank(artistEdit.getText().toString());
        boolean valid = validTitle && validAlbum && validArtist;
        if (valid) {
            return true;
        }
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.fix_metadata_empty_field, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    private void loadCoverArt() {

        // Shows the cover from the first source present: the imported URI, then the pane cover
        // URL, then the stored album art for the current track when its album id is not -1; with
        // none of these the views keep their image. Each load is cropped to a square as wide as
        // the real screen and goes through coverTarget, so both views update. Errors are printed
        // and ignored.
        try {
            if (importedUri != null) {
                // Load from Uri
                Picasso.with(getActivity())
                        .load(importedUri)
                        .resize(ViewUtils.getRealScreenWidth(getActivity()),
                                ViewUtils.getRealScreenWidth(getActivity()))
                        .centerCrop()
                        .into(coverTarget);
            } else if (albumCoverArt != null) {

                // Load albumArt
                Picasso.with(getActivity())
                        .load(albumCoverArt.getCoverUrl())
                        .placeholder(R.drawable.placeholder_album)
                        .resize(ViewUtils.getRealScreenWidth(getActivity()),
                                ViewUtils.getRealScreenWidth(getActivity()))
                        .centerCrop()
                        .into(coverTarget);

            } else if ((currentTrack != null) && (currentTrack.getAlbumId() != -1)) {

                // Load from URI
                Picasso.with(getActivity())
                        .load(AlbumArtLoader
                                .getAlbumArtLoader()
                                .getAlbumArtUri(currentTrack.getTrackId(), currentTrack.getAlbumId()))
                        .placeholder(R.drawable.placeholder_album)
                        .resize(ViewUtils.getRealScreenWidth(getActivity()),
                                ViewUtils.getRealScreenWidth(getActivity()))
                        .centerCrop()
                        .into(coverTarget);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void layoutCoverArt() {
        if (getActivity() == null) {
            return;
        }
        // In portrait the cover is a square whose side is the screen width minus the content
        // view's horizontal padding and minus room for the button on both sides, where fabSize is
        // 1.5 times fab_margin plus fab_side. For example, a 1080 px screen with zero padding, a
        // fab_margin of 48 and a fab_side of 168 gives a fabSize of 240 and a 600 px square.
        if (ViewUtils.isPortrait(getActivity())) {
            int fabSize = (int) (getResources().getDimensionPixelSize(
                    R.dimen.fab_margin) * 1.5)
                    + getResources().getDimensionPixelSize(R.dimen.fab_side);
            int chunkWidth = ViewUtils.getRealScreenWidth(getActivity())
                    - getContentView().getPaddingLeft() - getContentView().getPaddingRight() - (fabSize * 2);
            ViewGroup.MarginLayoutParams coverImageParams = (ViewGroup.MarginLayoutParams) coverImage
                    .getLayoutParams();
            coverImageParams.height = chunkWidth;
            coverImageParams.width = chunkWidth;

            int expectedContentHeight = coverImageParams.height + coverImageParams.topMargin;

        } else {
            // In landscape the width is set to 30% of the real screen height, and the height is
            // set to the measured width after the next layout pass; the listener removes itself
            // first, so it runs once. For example, a 1080 px tall screen gives a 324 px wide cover
            // and then a 324 px height.
            coverImage.getLayoutParams().width = ((int) (ViewUtils.getRealScreenHeight(getActivity()) * 0.3));
            coverImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    coverImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    if (getActivity() == null) {
                        return;
                    }
                    if (coverImage == null) {
                        return;
                    }
                    coverImage.getLayoutParams().height = coverImage.getMeasuredWidth();

                    int expectedContentHeight = coverImage.getLayoutParams().height
                            + ToolbarUtils.getActionBarSize(getActivity());

                    if (getFixActivity().isStatusBarTransparent()) {
                        expectedContentHeight += ViewUtils.getStatusBarHeight(getActivity());
                    }
                    coverImage.requestLayout();
                }
            });
            coverImage.requestLayout();
        }
    }

    public void showFetchProgress() {

        // Replaces any open fetch dialog with a new message dialog, and does nothing in album
        // mode, where populateFields hides the fetch button.
        if (multipleTracks) {
            return;
        }

        try {

            dismissProgressDialog();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.fragment_fix_metadata_fetch_title));
            progressDialog.show();
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(),
                    e.getMessage(), e);
        }
    }

    public void dismissProgressDialog() {

        // Closes the fetch dialog and clears the field; like showFetchProgress it does nothing in
        // album mode.
        if (multipleTracks) {
            return;
        }

        try {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(),
                    e.getMessage(), e);
        }
    }

    private void sendActivityAction(int action) {
        // Asks the host activity to show one of its panes; ClickHandler passes only the cover art
        // pane.
        if (getActivity() == null) {
            return;
        }
        ((FixMetadataActivity) getActivity()).showPane(action);
    }

    private void saveTrackPreferences(TrackEntry originalEntry, TrackEntry newEntry) {
        // Called by applyMetadata on the worker thread once for each saved track. It stores the
        // new title, album and artist, the original track id and the new album id in the app's
        // settings preferences with a synchronous commit. It then sends a broadcast limited to
        // this app's package carrying both entries and the same ids. In an album save each track
        // overwrites the previous values, so the last track's values remain.
        if (getActivity() == null) {
            return;
        }
        try {

            SharedPreferences prefs = this
                    .getActivity()
                    .getSharedPreferences("com.landalor.android.settings.sharedpreferences",
                            ConfigManager.getPrefsMode());

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(MediaPlaybackService.EXTRA_TITLE, newEntry.getTitle());
            editor.putString(MediaPlaybackService.EXTRA_ALBUM, newEntry.getAlbum());
            editor.putString(MediaPlaybackService.EXTRA_ARTIST, newEntry.getArtist());
            editor.putLong(MediaPlaybackService.EXTRA_TRACK_ID, originalEntry.getTrackId());
            editor.putLong(MediaPlaybackService.EXTRA_ALBUM_ID, newEntry.getAlbumId());
            editor.commit();

            Intent notificationIntent = new Intent(MediaPlaybackService.ACTION_EDIT_INFO);
            notificationIntent.putExtra(MediaPlaybackService.EXTRA_RESULT, 200);
            notificationIntent.putExtra(MediaPlaybackService.EXTRA_TRACK_ID, originalEntry.getTrackId());
            notificationIntent.putExtra(MediaPlaybackService.EXTRA_ALBUM_ID, newEntry.getAlbumId());
            notificationIntent.putExtra(FixMetadataActivity.EXTRA_NEW_METADATA, newEntry);
            notificationIntent.putExtra(FixMetadataActivity.EXTRA_ORIGINAL_METADATA, originalEntry);
            notificationIntent.setPackage(getActivity().getPackageName());
            getActivity().sendBroadcast(notificationIntent);

        } catch (Exception e) {
            AppLogger
                    .error(getTAG(), e.getMessage(), e);
        }
    }

    private void applyFieldsToEntry() {
        // Writes the current field text into the activity's new metadata, starting from a
        // TrackEntry built from the original when no new metadata exists yet. In album mode the
        // title, disc and track number of that entry are left as they are.
        if (getActivity() == null) {
            return;
        }
        try {
            TrackEntry newEntry = ((FixMetadataActivity) getActivity()).getNewMetadata();
            if (newEntry == null) {
                newEntry = new TrackEntry(((FixMetadataActivity) getActivity()).getOriginalMetadata());
            }

            newEntry.setArtist(artistEdit.getText().toString());
            newEntry.setAlbumArtist(albumArtistEdit.getText().toString());
            newEntry.setGenre(genreEdit.getText().toString());
            newEntry.setAlbum(albumEdit.getText().toString());
            newEntry.setYear(yearEdit.getText().toString());
            if (!multipleTracks) {
                newEntry.setTitle(titleEdit.getText().toString());
                newEntry.setDiscNumber(discNumberEdit.getText().toString());
                newEntry.setTrackNumber(trackNumberEdit.getText().toString());
            }

            ((FixMetadataActivity) getActivity()).setNewMetadata(newEntry);

        } catch (Exception e) {
            AppLogger
                    .error(getTAG(), e.getMessage(), e);
        }
    }

    // Analytics
    public void trackEditInfoShow() {
        if (getActivity() == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            // The event reports album or song mode with the player context; runtime exceptions
            // from analytics are only printed.
            bundle.putString("type", this.getFixActivity().isFixEntireAlbum() ? "album" : "song");
            bundle.putString("context", "player");
            AnalyticsHelper.sendEvent("edit_info_show", bundle);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void trackFetchSongInfo() {
        if (getActivity() == null) {
            return;
        }
        try {
            // FetchMetadataTask sends this event only after a fetch that returned a result.
            Bundle bundle = new Bundle();
            bundle.putString("context", "player");
            AnalyticsHelper.sendEvent("fetch_song_info", bundle);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void trackEditInfoConfirm() {
        if (getActivity() == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            bundle.putString("context", "player");
            bundle.putString("type", this.getFixActivity().isFixEntireAlbum() ? "album" : "song");

            boolean hasListResults = false;

            // fetched_song_info is 1 when the activity holds at least one fetched result and 0
            // otherwise.
            ArrayList<TrackEntry> results = getFixActivity().getResults();
            if (results != null && !results.isEmpty()) {
                hasListResults = true;
            }
            bundle.putInt("fetched_song_info", hasListResults ? 1 : 0);

            AnalyticsHelper.sendEvent("edit_info_confirm", bundle);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu is cleared first, so only the items from menu_fixmetadata remain, whatever was
        // added earlier.
        menu.clear();
        inflater.inflate(R.menu.menu_fixmetadata, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (getActivity() == null) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.menu_save) {

            // accepts shows its own toast when it fails, and the save item is consumed either way.
            // A save that is still running is cancelled before the new one starts, and the new
            // task is stored so that Cancel and onDestroyView can reach it.
            if (accepts(null)) {
                if (saveTask != null) {
                    saveTask.cancel(true);
                }

                saveTask = new SaveMetadataTask(this)
                        .execute();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
