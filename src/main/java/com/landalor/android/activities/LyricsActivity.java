/*
 * Shows lyrics for one track in a single lyrics fragment pane. The track comes from the
 * application's last-track holder or, failing that, from a parcelable intent extra.
 * fetchDataFromIntent fills the shared model field. refreshLyrics then either starts a background
 * LyricsTask or pushes the model straight to the fragment. The task fetches lyrics over the
 * network only when the track has none, stores them in the tracks content provider by
 * update-then-insert, and hands the track back on the UI thread, where it replaces model.
 * onPostCreate, onNewIntent and the fragment's view-creation callback all trigger this load, so it
 * can run several times per screen.
 */
package com.landalor.android.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.ui.AnalyticsHelper;
import app.ui.AsyncTaskUtils;
import app.ui.ConfigManager;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.LyricsContainerActivity;
import app.ui.MacroCrowdLyricsHandler;
import app.ui.MusixmatchContract;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.RefreshReason;
import app.ui.RequestPriority;
import app.ui.StringHelper;
import app.ui.TrackQueryCallbacks;
import app.ui.ViewUtils;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.LyricsFragment;

public class LyricsActivity extends LyricsContainerActivity implements
		TrackQueryCallbacks.Minimizer {

	// Fields

	/** The Constant TAG. */
	private static final String TAG = "LyricsActivity";

	/** The model. */
	private ModelTrack model;

	/** The m async handler. */
	private TrackQueryCallbacks mAsyncHandler;

	/**
	 * Holds the latest task so onDestroy can cancel it; each refreshLyrics that starts a task
	 * overwrites this reference.
	 */
	private LyricsTask lyricsTask = null;

	// Methods
	/**
	 * Uses a transparent status bar except on tablets.
	 */

	@Override
	public boolean useTransparentStatusBar() {
		return !ViewUtils.isTablet(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getAppIndexUtils().onCreate(this);
		super.onCreate(savedInstanceState);
		mAsyncHandler = new TrackQueryCallbacks(getContentResolver(), this);
		fetchDataFromIntent();

	}

	@Override
	public Fragment onCreatePane() {
		MXMFragment f = new LyricsFragment();
		f.setLifecycleCallbacks(mFragmentCallbackListener);
		return f;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPostCreate(android.os.Bundle)
	 */
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// model is re-read before refreshLyrics, which dereferences it directly.
		fetchDataFromIntent();
		refreshLyrics();
	}

	@Override
	public void onStart() {
		getAppIndexUtils().onStart(this);
		super.onStart();
		AnalyticsHelper.logEvent(this, "i:view.external.sdk.showed");
		AnalyticsHelper.trackView("view.external.sdk.showed");
	}

	@Override
	public void onStop() {
		super.onStop();
		getAppIndexUtils().onStop(this);
	}

	/**
	 * On resume.
	 */
	@Override
	public void onResume() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LyricsFragment noHeaderLyricsFragment = getFragment();
		if (noHeaderLyricsFragment != null) {
			noHeaderLyricsFragment.setUserVisibleHint(true);

			// Each name falls back to its local variant when blank; for example, an empty track
			// name with local name "X" shows "X".
			if (model != null && model.initFields() != null) {
				noHeaderLyricsFragment
						.updateTitleAndArtist(
								StringHelper.isBlank(model.initFields()
										.getTrackName()) ? model
										.initFields().getTrackLocalName()
										: model.initFields()
												.getTrackName(),
								StringHelper.isBlank(model.initFields()
										.getArtistName()) ? model
										.initFields().getArtistLocalName()
										: model.initFields()
												.getArtistName());

			}

		}

		super.onResume();

	}

	/**
	 * On pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * on destroy.
	 */
	@Override
	public void onDestroy() {
		getAppIndexUtils().release();
		// The scrobbler service is stopped unless both the local_notification config value and
		// preference setting 0 are true.
		boolean mBoolScrob = (Boolean) ConfigManager.getValue("local_notification") 
				&&
				(Boolean)MxmApplication.getPreferenceStore().getSetting(0);
		if (!mBoolScrob)
			stopService(new Intent(this, ScrobblerService.class));
		// cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so
		// displayResult never touches a destroyed activity.
		if (lyricsTask!=null)
			lyricsTask.cancel(true);
		super.onDestroy();

	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes fetchDataFromIntent read the new extra, though only when the
		// application holds no last track.
		setIntent(intent);
		fetchDataFromIntent();
		refreshLyrics();
	}

	@Override
	public boolean onSearchRequested() {
		// On tablets the request is declined by returning false and the search UI is not opened.
		boolean pressed = false;
		if (!ViewUtils.isTablet(this)) {
			return super.onSearchRequested();
		} else
			return pressed;
	}

	@Override
	public LyricsFragment getFragment() {
		return (LyricsFragment) super.getFragment();
	}

	/**
	 * The application's last track takes priority over the intent. A missing extra, or a null
	 * intent raising NullPointerException, yields a MXMCoreTrack built with 404, so model and its
	 * track are never null after this.
	 */
	private void fetchDataFromIntent() {
		model = MxmApplication.getLastTrack();
		if(model == null){
			model = new ModelTrack();
	
			MXMCoreTrack track = null;
			try {
				track = (MXMCoreTrack) getIntent().getParcelableExtra("MXMCoreTrack.PARAM_NAME_OBJECT");
			} catch (NullPointerException npe) {
				track = new MXMCoreTrack(404);
			}
			if(track==null)
				track = new MXMCoreTrack(404);
			model.setTrack(track);
		}
	}


	/**
	 * Refresh lyrics.
	 */
	private void refreshLyrics() {
		LyricsFragment noHeaderLyricsFragment = getFragment();
		// A task starts when fields are missing, the status code is null or default, or the cache
		// check reports anything but NONE; otherwise the existing model is shown without a fetch.
		if ( model.initFields() == null ||
				model.initFields().getStatusCode() == null || model.initFields().getStatusCode().isDefault() ||
				!model.checkCacheState("default").equals(RefreshReason.NONE)) {
			lyricsTask = (LyricsTask) AsyncTaskUtils
					.executeOnThreadPool(new LyricsTask(), new ModelTrack[]{model});
		}else if (noHeaderLyricsFragment != null){
			if(model.initFields().getStatusCode().isDefault() && 
					!NetworkUtils.isNetworkConnected(this)){
				// Force model to have a STATUS CODE NETWORK UNAVAILABLE
				if(model.initFields()!= null)
					model.initFields().setStatusCode(StatusCode.fromCode(700));
				if(model.getLyrics()!=null)
					model.getLyrics().setStatusCode(StatusCode.fromCode(700));
			}
			noHeaderLyricsFragment
			.updateTitleAndArtist(
				StringHelper.isBlank(model.initFields()
					.getTrackName()) ? model
							.initFields().getTrackLocalName()
							: model.initFields()
							.getTrackName(),
							StringHelper.isBlank(model.initFields()
									.getArtistName()) ? model
											.initFields().getArtistLocalName()
											: model.initFields()
											.getArtistName());

			// The loading state is shown first; updateFragmentView then replaces it with the
			// model's content.
			getLyricsController().showLoading();

			noHeaderLyricsFragment.updateFragmentView(model);
		}

	}

	/**
	 * The Class LyricsTask.
	 */
	class LyricsTask extends AsyncTask<Object, Object, Object> {

		private LyricsTask() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because refreshLyrics passes a ModelTrack[] as the varargs array
			// itself.
			return loadTrackLyrics((ModelTrack[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			displayResult((ModelTrack) result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the loading state appears before any
			// network work.
			getLyricsController().showLoading();
			super.onPreExecute();
		}

		protected ModelTrack loadTrackLyrics(ModelTrack... params) {
			// Names the worker thread after this task class, which makes it identifiable in thread
			// dumps.
			Thread.currentThread().setName(
					"AsyncTask - " + this.getClass().getName());
			ModelTrack track = params[0];

			// A track that already carries lyrics skips fetching and status changes; it only
			// records the song view below.
			if (track.getLyrics()==null){
				if(NetworkUtils.isNetworkConnected(LyricsActivity.this)){
					RefreshReason refreshReason = track.checkCacheState("default");
					// on timeout, match without the local track id
					if (refreshReason.equals(RefreshReason.TIMEOUT)) {

						// After a cache timeout, -1 replaces the local track id, so the match
						// rests on track and artist names alone.
						MacroCrowdLyricsHandler macrocrowdLyricsHandler = MxmApplication.getTrackFetcher()
								.fetchMacro(
										LyricsActivity.this, 
										-1L,
										track.initFields().getTrackName(), 
										track.initFields().getArtistName(), 
										null, 
										-1L,
										null, 
										true,
										0,
										track.initFields().getExplicit(),
										null,
										new MXMTurkey(
												"sdk", 
												RequestPriority.FOREGROUND));
						if (macrocrowdLyricsHandler != null) {
							track.setLyrics(macrocrowdLyricsHandler.getLyrics());
							track.setSnippet(macrocrowdLyricsHandler.getSnippet());
						}

					} else { // otherwise match using the local track id

						// Same request as the timeout branch, but keyed by the track's local id.
						MacroCrowdLyricsHandler macrocrowdLyricsHandler =  MxmApplication.getTrackFetcher()
								.fetchMacro(
										LyricsActivity.this, 
										track.initFields().getLocalTrackId(),
										track.initFields().getTrackName(), 
										track.initFields().getArtistName(), 
										null, 
										-1L,
										null, 
										true,
										0,  
										track.initFields().getExplicit(),
										null,
										new MXMTurkey(
												"sdk",
												RequestPriority.FOREGROUND));
						if (macrocrowdLyricsHandler != null) {
							track.setLyrics(macrocrowdLyricsHandler.getLyrics());
							track.setSnippet(macrocrowdLyricsHandler.getSnippet());
						}

					}
					// Only found lyrics are persisted; the last argument tells toContentValues
					// whether this run followed a timeout.
					if (track.getLyrics() != null) {
						ContentValues contentValues = track.toContentValues(-1L,
								-1L,
								-1L,
								refreshReason.equals(RefreshReason.TIMEOUT));
						// update or insert the lyrics on the db
						if (contentValues != null) {
							// The update targets the row for the local track id; when it changes
							// no rows (result 0 or less), a new row is inserted instead.
							int result = getContentResolver().update(
									MusixmatchContract.TracksTable
									.buildTrackUri(
											null,
											String.valueOf(track.initFields().getLocalTrackId())),
											contentValues, null, null);
							if (result <= 0) {
								getContentResolver().insert(
										MusixmatchContract.TracksTable.contentUri,
										contentValues);
							}
						}
					}
				}else{
					// Offline, status code 700 is forced only when no real status exists yet, so
					// an earlier non-default status is kept.
					if(track.initFields() != null && (track.initFields().getStatusCode() == null
							|| track.initFields().getStatusCode().isDefault())){
						// Force model to have a STATUS CODE NETWORK UNAVAILABLE
						if(track.initFields()!= null)
							track.initFields().setStatusCode(StatusCode.fromCode(700));
						if(track.getLyrics()!=null)
							track.getLyrics().setStatusCode(StatusCode.fromCode(700));
					}
				}
			}
			// The song view is recorded on every run, whether or not lyrics were found or the
			// network was reachable.
			getAppIndexUtils().viewSongStart(LyricsActivity.this, track.initFields());
			return track;
		}

		protected void displayResult(ModelTrack result) {
			LyricsFragment noHeaderLyricsFragment = getFragment();
			if (noHeaderLyricsFragment != null) {
				// The title is read from the model field, not from result; they differ if a later
				// fetchDataFromIntent replaced model while the task ran.
				noHeaderLyricsFragment.updateTitleAndArtist(
					StringHelper.isBlank(model.initFields()
						.getTrackName()) ? model
						.initFields().getTrackLocalName()
						: model.initFields().getTrackName(),
					StringHelper.isBlank(model.initFields()
						.getArtistName()) ? model
						.initFields().getArtistLocalName()
						: model.initFields().getArtistName());

				noHeaderLyricsFragment.updateFragmentView(result);
			}
			
			
			// Adopting result makes later onResume and refreshLyrics calls use the fetched track.
			model = result;
			
			// AsyncTask's own onPostExecute has an empty body, so this call adds no behaviour.
			super.onPostExecute(result);
		}

	}

	// Listeners
	/**
	 * The m fragment callback listener.
	 */
	private FragmentLifecycleCallbacks mFragmentCallbackListener = new FragmentLifecycleCallbacks() {

		@Override
		public void onCreateViewFragment(Fragment fragment) {
			// Each time the pane's view is created, the same fetch and refresh run again, so a
			// recreated view is filled with current data.
			fetchDataFromIntent();
			refreshLyrics();
		}

	};

	/**
	 * These query-handler callbacks are empty, so completions of mAsyncHandler operations have no
	 * effect here.
	 */
	public void onDeleteComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
	}

	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
	}



}
