/*
 * Hosts editing of one track's or a whole album's tags, switching between a metadata form pane and
 * a cover-art browser pane. The panes share the activity's state through its getters and setters:
 * the original and edited entries, search results, a cover-art cache keyed by track id, the chosen
 * cover and a changed flag. onCreate fills this state from saved state, or from the extras that
 * the static start method writes after testing that a single track's file can be read.
 * onSaveInstanceState keeps everything except the cache and the changed flag.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Toast;

import com.landalor.android.model.MXMCoreAlbumCoverArt;
import com.landalor.android.ui.fragment.fixmeta.CoverartBrowserFragment;
import com.landalor.android.ui.fragment.fixmeta.FixMetadataFragment;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.NullBoxIdException;
import org.jaudiotagger.tag.TagOptionSingleton;

public class FixMetadataActivity extends MxmActivity {

	//
	//	COVERART PANES
	//
	public static int PANE_FIX_METADATA = 1;
	/**
	 * switchPane compares its argument against these two values; any other value switches nothing
	 * and only resets the animation flag.
	 */
	public static int PANE_COVERART     = 0;

	//
	// ACTIONS
	//
	public static final String ACTION_FIX_METADATA = MxmApplication
			.getPackagePrefix() + ".ACTION_FIX_METADATA";

	public static final String ACTION_FIX_COVERART = MxmApplication
			.getPackagePrefix() + ".ACTION_FIX_COVERART";

	//
	// EXTRAS
	//
	public static final String EXTRA_FIX_ALL_ALBUM	  = MxmApplication
			.getPackagePrefix() + ".EXTRA_FIX_ALL_ALBUM";

	public static final String EXTRA_COVERART_FIXED   = MxmApplication
			.getPackagePrefix() + ".EXTRA_COVERART_FIXED";

	public static final String EXTRA_ORIGINAL_METADATA = MxmApplication
			.getPackagePrefix() + ".EXTRA_ORIGINAL_METADATA";
	public static final String EXTRA_NEW_METADATA     = MxmApplication
			.getPackagePrefix() + ".EXTRA_NEW_METADATA";

	/**
	 * Fix entire album Mode
	 */
	protected boolean fixEntireAlbum;

	/**
	 * The track metadata
	 */
	protected TrackEntry originalMetadata, newMetadata;

	/**
	 * The fix metadata results
	 */
	protected ArrayList<TrackEntry> fixMetadataResults;

	/**
	 * Entries are dropped by setNewMetadata when the edited title, artist or album change; the map
	 * is cleared and released in onDestroy.
	 */
	protected HashMap<Long, AlbumCoverList> coverArtCache = new HashMap<Long, AlbumCoverList>();
	/**
	 * The cover setters clear each other, so after either call at most one of selectedCoverArt and
	 * selectedCoverUri is non-null.
	 */
	protected MXMCoreAlbumCoverArt selectedCoverArt = null;
	protected Uri selectedCoverUri = null;
	/**
	 * Not saved with instance state, so it is false again after recreation; setNewMetadata also
	 * resets it.
	 */
	protected boolean metadataChanged = false;

	/**
	 * Check if we have to display an opaque or translucent status bar
	 */
	@Override
	public boolean useTransparentStatusBar() {
		return true;
	}

	@Override
	public boolean hasToShowActionBarDropshadow() {
		return true;
	}

	@Override
	public Fragment onCreatePane() {
		return new FixMetadataFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Saved state takes priority; on a fresh start only the album flag and the original entry
		// come from the intent, and the edited entry and the results stay null.
		if (savedInstanceState != null) {
			fixEntireAlbum = savedInstanceState.getBoolean("mFixEntireAlbum");
			originalMetadata = savedInstanceState
					.getParcelable("originalMetadata");
			newMetadata = savedInstanceState.getParcelable("newMetadata");
			selectedCoverArt = savedInstanceState.getParcelable("selectedCoverart");
			selectedCoverUri = savedInstanceState.getParcelable("selectedCoverUri");

			// Restore state data
			fixMetadataResults = savedInstanceState
					.getParcelableArrayList("fixMetadataResults");
		} else {
			fixEntireAlbum = getIntent().getBooleanExtra(EXTRA_FIX_ALL_ALBUM,
					false);

			originalMetadata = getIntent().getParcelableExtra(
					EXTRA_ORIGINAL_METADATA);

		}

		AnalyticsHelper.logEvent("view.editsonginfo.showed");

		// The fields are filled before super.onCreate, so fragments restored during that call can
		// already read them through the getters.
		super.onCreate(savedInstanceState);

		setActionBarOverlay(true);
		setActionBarBackgroundAlpha(0);
		setStatusBarPlaceholderAlpha(0);

		// Write access is checked for the file being edited; in album mode, for every track of the
		// album id, by file path. Without originalMetadata nothing is checked.
		if (originalMetadata != null) {
			if (!fixEntireAlbum)
				BlacklistHelper.blacklistTrack(this,
						originalMetadata.getPath());
			else {
				// Iterate over all album tracks
				ArrayList<TrackEntry> tracks = SpotifyHelper
						.getAlbumTracks(this,
								originalMetadata.getAlbumId(), 0);
				// Despite its name, this list collects the file path of each album track.
				ArrayList<String> puids = new ArrayList<String>();

				for (TrackEntry trackEntry : tracks)
					puids.add(trackEntry.getPath());

				BlacklistHelper.blacklistTracks(this, puids);
			}
		}
	}

	@Override
	public void onDestroy() {
		// The shared collections are emptied and every reference is released so the panes' data is
		// not held after destruction.
		if (fixMetadataResults != null)
			fixMetadataResults.clear();
		if (coverArtCache != null)
			coverArtCache.clear();
		coverArtCache = null;
		fixMetadataResults = null;
		selectedCoverArt = null;
		originalMetadata = null;
		newMetadata = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting the title again on resume and after back restores the edit title that switchPane
		// replaces when it shows the cover-art pane.
		setTitle(fixEntireAlbum ? R.string.actionbar_title_edit_album_info
				: R.string.actionbar_title_edit_song_info);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setTitle(fixEntireAlbum ? R.string.actionbar_title_edit_album_info
				: R.string.actionbar_title_edit_song_info);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1337:
			// For request 1337, any result other than RESULT_OK closes the editor; every other
			// request code goes to the superclass.
			if (resultCode != RESULT_OK)
				finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("originalMetadata", originalMetadata);
		outState.putBoolean("mFixEntireAlbum", fixEntireAlbum);
		outState.putParcelable("newMetadata", newMetadata);
		outState.putParcelable("selectedCoverart", selectedCoverArt);
		outState.putParcelable("selectedCoverUri", selectedCoverUri);
		// The cover-art cache and metadataChanged are not saved, so after recreation the cache
		// starts empty and the flag is false.
		outState.putParcelableArrayList("fixMetadataResults", fixMetadataResults);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Read by onReplaceFragment. switchPane sets it only around its switchContent call and then
	 * resets it to true, so other replacements slide.
	 */
	private boolean useSlideAnimation;

	@Override
	public void onReplaceFragment(FragmentManager fm,
			FragmentTransaction ft, Fragment f) {
		super.onReplaceFragment(fm, ft, f);
		// With no animation the replacement has no transition; otherwise the new pane slides in
		// from the right, and popping it slides it back out to the right.
		if (!useSlideAnimation)
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
		else
			ft.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left, R.anim.slide_in_left,
					R.anim.slide_out_right);
	}

	@Override
	public void onBackStackChanged() {
		// If we are entering inside the FixMetadataFragment
		if (getFragment() instanceof FixMetadataFragment) {
			// The form pane draws under a transparent bar (alpha 0), as onCreate sets it up; any
			// other pane gets an opaque bar (alpha 255) that does not overlay the content.
			setActionBarOverlay(true);
			setActionBarBackgroundAlpha(0);
			setStatusBarPlaceholderAlpha(0);
		} else {
			setActionBarOverlay(false);
			setActionBarBackgroundAlpha(255);
			setStatusBarPlaceholderAlpha(255);
		}
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
		// The action bar is hidden for as long as an action mode is active and shown again when
		// the mode finishes.
		setActionBarVisibile(false);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
		setActionBarVisibile(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		// Whatever the superclass put in the menu is removed, but its return value is kept, so the
		// menu is shown empty.
		menu.clear();
		return ret;
	}

	public void showPane(int pane) {
		// Pane changes requested through showPane always animate.
		switchPane(pane, true);
	}

	public void switchPane(int pane, boolean animate) {
		useSlideAnimation = animate;
		// For example, switchPane(PANE_COVERART, false) sets the cover-art title, shows the
		// browser with no transition, and then puts the flag back to true.
		if (pane == PANE_COVERART) {
			setTitle(R.string.actionbar_title_select_album_art);
			switchContent(CoverartBrowserFragment.class,
					CoverartBrowserFragment.getTAG(), getFragmentContainerId());
		} else if (pane == PANE_FIX_METADATA) {
			setTitle(fixEntireAlbum ? R.string.actionbar_title_edit_album_info
					: R.string.actionbar_title_edit_song_info);
			switchContent(FixMetadataFragment.class,
					FixMetadataFragment.getTAG(), getFragmentContainerId());
		}
		useSlideAnimation = true;
	}
	/**
	 * Get the original metadata
	 */
	public TrackEntry getOriginalMetadata() {
		return originalMetadata;
	}

	/**
	 * Get the new metadata
	 */
	public TrackEntry getNewMetadata() {
		return newMetadata;
	}

	/**
	 * Set the new metadata
	 */
	public void setNewMetadata(TrackEntry newMetaData) {
		// The cover and flag are reset when the new entry is null, when no entry was set before,
		// or when title, artist or album differ; TextUtils.equals treats two nulls as equal. For
		// example, the same title and album with a new artist drops the cache entry and clears
		// metadataChanged, while three matching fields keep both.
		if (newMetaData == null
				|| newMetadata == null
				|| !TextUtils.equals(newMetaData.getTitle(),
						newMetadata.getTitle())
				|| !TextUtils.equals(newMetaData.getArtist(),
						newMetadata.getArtist())
				|| !TextUtils.equals(newMetaData.getAlbum(),
						newMetadata.getAlbum())) {
			metadataChanged = false;
			if (newMetaData != null)
				coverArtCache.remove(newMetaData.getTrackId());
		}
		newMetadata = newMetaData;
	}

	/**
	 * Get the fix metadata results
	 */
	public ArrayList<TrackEntry> getResults() {
		return fixMetadataResults;
	}

	/**
	 * Set/update the fix metadata results
	 */
	public void setResults(ArrayList<TrackEntry> results) {
		// The list is stored as given, so later changes made by the caller are visible through
		// getResults.
		fixMetadataResults = results;
	}

	public AlbumCoverList getCoverArt(long id) {
		return coverArtCache.get(id);
	}

	public void putCoverArt(long id, AlbumCoverList list) {
		coverArtCache.put(id, list);
	}

	public void setSelectedCoverArt(MXMCoreAlbumCoverArt cover) {
		selectedCoverUri = null;
		selectedCoverArt = cover;
	}

	public MXMCoreAlbumCoverArt getSelectedCoverArt() {
		return selectedCoverArt;
	}

	public void setSelectedCoverUri(Uri uri) {
		selectedCoverArt = null;
		selectedCoverUri = uri;
	}

	public Uri getSelectedCoverUri() {
		return selectedCoverUri;
	}

	/**
	 * Whether we are in Fix Album mode
	 */
	public boolean isFixEntireAlbum() {
		return fixEntireAlbum;
	}

	public boolean isMetadataChanged() {
		return metadataChanged;
	}

	public void setMetadataChanged(boolean metadataChanged) {
		this.metadataChanged = metadataChanged;
	}

	/**
	 * Starts the activity to edit the metadata of a track or of its whole album
	 * @param activity Activity
	 * @param fixEntireAlbum whether to fix entire album or not
	 * @param selectedTrack the track to edit
	 */
	public static void start(Activity activity, boolean fixEntireAlbum, TrackEntry selectedTrack) {
		// A null activity does nothing. A null track shows the generic long toast. In album mode
		// no file is probed before launching.
		int errorMessage;
		// first we check if the selected track can be edited
		if (activity != null && selectedTrack != null) {
			// check if the file can be read/modified if param is not true
			if (!fixEntireAlbum) {
				// Turns on the tag library's Android mode before the file is read.
				TagOptionSingleton.getInstance().setAndroid(true);
				try {
					// The read only probes the file and its result is discarded; any exception
					// aborts the launch after a short toast.
					AudioFileIO.read(new File(selectedTrack.getPath()));
				} catch (Exception e) {
					e.printStackTrace();
					// Choosing appropriate messages
					if (e instanceof FileNotFoundException)
						errorMessage = R.string.unable_to_edit_info_track_file_not_found;
					else if (e instanceof CannotReadException) {
						// A read failure caused by NullBoxIdException is reported as a malformed
						// file; any other CannotReadException is reported as an unsupported file.
						if (e.getCause() != null && e.getCause() instanceof NullBoxIdException)
							errorMessage = R.string.unable_to_edit_info_track_file_malformed;
						else
							errorMessage = R.string.unable_to_edit_info_track_file_not_supported;
					}
					else if (e instanceof InvalidAudioFrameException)
						errorMessage = R.string.unable_to_edit_info_track_file_malformed;
					else
						errorMessage = R.string.unable_to_edit_info_track_generic;

					Toast.makeText(activity, errorMessage,
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Intent fixMetadataIntent = new Intent(activity,
					FixMetadataActivity.class);

			fixMetadataIntent.putExtra(EXTRA_ORIGINAL_METADATA,
					selectedTrack);
			fixMetadataIntent.putExtra(EXTRA_FIX_ALL_ALBUM, fixEntireAlbum);

			// The editor's result comes back to the caller's onActivityResult with request code
			// 401.
			activity.startActivityForResult(fixMetadataIntent,
					401);
		} else if (activity != null) {
			Toast.makeText(activity, R.string.unable_to_edit_info_track_generic, Toast.LENGTH_LONG).show();
		}
    }
}
