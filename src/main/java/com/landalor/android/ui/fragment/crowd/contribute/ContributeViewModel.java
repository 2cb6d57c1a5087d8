/*
 * Loads per-action track lists and a list of crowd users for the contribute screens and publishes
 * them through LiveData. The constructor binds to the playback service, listens for streaming
 * login changes, and fetches crowd users either at once, when the user's country code is known, or
 * when a config-change broadcast arrives. A streaming login fetches remote SYNC suggestions. A
 * failed login or a logout queries the local tracks table once the service has connected. At least
 * six local rows with positive local ids become the SYNC list; otherwise TRANSLATE suggestions are
 * fetched. Network calls run on the application's network executor.
 */
package com.landalor.android.ui.fragment.crowd.contribute;

import app.ui.TranslationsHelper;
import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.model.Language;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.ModelTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.ui.CrowdUserHandler;
import app.ui.TrackResultHandler;
import app.ui.RequestPriority;
import app.ui.MxmApplication;
import app.ui.ConfigManager;
import app.ui.ServiceType;
import app.ui.MusixmatchContract;
import app.ui.StreamingControlListener;
import app.ui.StreamingManager;
import app.ui.TrackCursorMapper;
import app.ui.SpotifyHelper3;
import app.ui.CrowdMenuHelper;
import android.arch.lifecycle.MutableLiveData;

public class ContributeViewModel extends AndroidViewModel implements ServiceConnection {
    /**
     * A single shared map; every publish passes this same instance, so observers see all lists
     * stored since the last clear in loadTracks.
     */
    private HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>> tracksByAction = new HashMap<>();
    private MutableLiveData<HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>>> tracksLiveData = new MutableLiveData<>();
    private MutableLiveData<List<MXMCrowdUser>> crowdUsersLiveData = new MutableLiveData<>();
    /**
     * True only after onTracksLoaded stores a local SYNC list; a remote SYNC result resets it to
     * false.
     */
    private boolean syncLoaded;
    /**
     * Records a local query requested before the service connected; onServiceConnected runs it
     * once.
     */
    private boolean pendingLoad;
    private boolean receiverRegistered;
    private boolean serviceBound;

    public ContributeViewModel(Application application) {
        super(application);

        // With flags 0 this bind does not create the service; onServiceConnected fires only once
        // the service is running.
        application.bindService(new Intent(application, MediaPlaybackService.class), this, 0);
        StreamingManager manager = StreamingManager.getInstance();
        subscriptionListener = new StreamingControlListener() {
            @Override
            public void onLoggedIn() {
                loadSyncTracks();
            }

            @Override
            public void onLoginFailed() {
                loadWhenBound();
            }

            @Override
            public void onLoggedOut() {
                loadWhenBound();
            }
        };
        // Registered under key 1, the same key used when removing the listener in onCleared and in
        // shouldLoadTracks.
        manager.addListener(1, subscriptionListener);

        MXMCoreUser coreUser = MXMCoreUser.getInstance(application);
        if(coreUser != null && coreUser.getLocation() != null && !TextUtils.isEmpty(coreUser.getLocation().getCountryCode())) {
            // Calls the receiver directly with a null intent; onReceive ignores its intent and
            // only fetches crowd users.
            configChangedReceiver.onReceive(application, null);
        } else {
            final IntentFilter configChangedIntentFilter = new IntentFilter("actionconfigchanged");
            application.registerReceiver(configChangedReceiver, configChangedIntentFilter);
            receiverRegistered = true;
        }
    }

    /**
     * Runs the local query now if the service has connected, otherwise defers it to
     * onServiceConnected.
     */
    private void loadWhenBound() {
        if(serviceBound) {
            queryTracks();
        } else {
            pendingLoad = true;
        }
    }

    private StreamingControlListener subscriptionListener;
    private BroadcastReceiver configChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            fetchCrowdUsers();
        }
    };

    private void fetchCrowdUsers() {
        final MxmApplication app = (MxmApplication) getApplication();
        app.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MXMCoreUser currentUser = MXMCoreUser.getInstance(app);
                String city = null;
                // The country code is passed as the city argument, or null when it is unknown.
                if(currentUser != null && currentUser.getLocation() != null && !TextUtils.isEmpty(currentUser.getLocation().getCountryCode())) {
                    city = currentUser.getLocation().getCountryCode();
                }

                CrowdUserHandler handler = MxmApplication.getApi().getChartUsers(app, city, 1, 10, new MXMTurkey(RequestPriority.FOREGROUND));
                if(handler != null) {
                    ArrayList<MXMCrowdUser> list = handler.getList();
                    // postValue is used because this runs on the network executor thread.
                    crowdUsersLiveData.postValue(list);
                }
            }
        });
    }

    private long lastLoadTime;
    /**
     * Ignores calls that come within 500 ms of the last accepted one. For example, calls at 1000
     * and 1300 ms accept only the first; a call at 1600 ms passes (600 ≥ 500). The first call
     * always passes, since lastLoadTime starts at 0.
     */
    private void loadTracks(final CrowdMenuHelper.CrowdActionType action) {
        long loadTime = System.currentTimeMillis();
        if(loadTime - lastLoadTime < 500) {
            return;
        }

        lastLoadTime = loadTime;

        final MxmApplication appInfo = (MxmApplication) getApplication();
        // Drops every stored list before the request starts, so the map then holds only the
        // results that arrive afterwards.
        tracksByAction.clear();
        appInfo.getNetworkExecutor().execute(new Runnable() {
            @Override
            public void run() {
                TrackResultHandler resultHandler = null;
                switch (action) {
                    case SYNC:
                        resultHandler = MxmApplication.getApi().getSuggestedSubtitles(appInfo, 0, new MXMTurkey(RequestPriority.FOREGROUND));
                        break;

                    case EDIT:
                        resultHandler = MxmApplication.getApi().getSuggestedLyrics(appInfo, 0, new MXMTurkey(RequestPriority.FOREGROUND));
                        break;

                    case TRANSLATE:
                        Language language = ConfigManager.getLanguage(Locale.getDefault().getLanguage());
                        // With no configured language for the device locale there is no request
                        // and nothing is published.
                        if(language != null) {
                            resultHandler = MxmApplication.getApi().getSuggestedTranslations(appInfo, 0, language.getCode(), new MXMTurkey(RequestPriority.FOREGROUND));
                        }
                        break;

                    case REVIEW:
                        String userId = TranslationsHelper.getCurrentLanguage(appInfo);
                        resultHandler = MxmApplication.getApi().getSuggestedVotes(appInfo, 0, userId, new MXMTurkey(RequestPriority.FOREGROUND));
                        break;
                }

                if(resultHandler != null) {
                    final ArrayList<MXMCoreTrack> tracks = resultHandler.getList();
                    SpotifyHelper3.filterStreamingTracks(appInfo, tracks);
                    // Results are moved to the main looper because setValue and changes to the
                    // shared map happen there.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            tracksByAction.put(action, tracks);

                            if(action == CrowdMenuHelper.CrowdActionType.SYNC) {
                                // A remote sync list does not count as local sync tracks; only onTracksLoaded
                                // sets syncLoaded to true.
                                syncLoaded = false;
                            }

                            tracksLiveData.setValue(tracksByAction);
                        }
                    });
                }
            }
        });
    }

    private void loadTranslateTracks() {
        loadTracks(CrowdMenuHelper.CrowdActionType.TRANSLATE);
    }

    private void queryTracks() {
        TrackQueryHandler query = new TrackQueryHandler(getApplication().getContentResolver(), this);
        // Reads tracks with a positive track_id, ordered by track_has_subtitle ascending and then
        // most recently played first.
        query.startQuery(582, null,
                MusixmatchContract.TracksTable.contentUri,
                ModelTrack.TrackColumns.projection,
                "track_id > 0",
                null,
                "track_has_subtitle, track_last_played DESC");
    }

    private void loadSyncTracks() {
        loadTracks(CrowdMenuHelper.CrowdActionType.SYNC);
    }

    public MutableLiveData<HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>>> getTracksLiveData() {
        return tracksLiveData;
    }

    public MutableLiveData<List<MXMCrowdUser>> getCrowdUsersLiveData() {
        return crowdUsersLiveData;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        StreamingManager.getInstance().removeListener(1, subscriptionListener);
        // Releases the service binding and the broadcast registration, each inside a try that
        // swallows IllegalArgumentException.
        if(!serviceBound) {
            try {
                getApplication().unbindService(this);
            } catch (IllegalArgumentException e) {

            }
        }
        if(receiverRegistered) {
            try {
                getApplication().unregisterReceiver(configChangedReceiver);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    public boolean shouldLoadTracks() {
        // True when no local SYNC list is loaded and either Spotify is unavailable or the
        // streaming service under key 1 is unsupported.
        return !hasLocalSyncTracks() && (!SpotifyHelper3.isSpotifyAvailable(getApplication(), ServiceType.SPOTIFY) || !StreamingManager.getInstance().isServiceSupported(1, getApplication()));
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // A deferred local query runs here once. The binding is then released right away, and only
        // the fact that it connected is kept, in serviceBound.
        if(pendingLoad) {
            queryTracks();
            pendingLoad = false;
        }

        serviceBound = true;
        getApplication().unbindService(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    private void onTracksLoaded(ArrayList<MXMCoreTrack> tracks) {
        // Fewer than 6 rows, or none, falls back to TRANSLATE suggestions. Otherwise only tracks
        // with a positive local id are kept; for example, 8 rows with 3 such tracks give a SYNC
        // list of 3. If none qualify, nothing is published.
        if(tracks == null || tracks.size() < 6) {
            loadTranslateTracks();
        } else {
            ArrayList<MXMCoreTrack> availableTracks = new ArrayList<>();
            for (MXMCoreTrack track : tracks) {
                if(track.getLocalTrackId() > 0) {
                    availableTracks.add(track);
                }
            }

            if(availableTracks.size() > 0) {
                tracksByAction.put(CrowdMenuHelper.CrowdActionType.SYNC, availableTracks);
                syncLoaded = true;
                tracksLiveData.setValue(tracksByAction);
            }
        }
    }

    public boolean hasLocalSyncTracks() {
        return syncLoaded;
    }

    public HashMap<CrowdMenuHelper.CrowdActionType, List<MXMCoreTrack>> getTracksByAction() {
        return tracksByAction;
    }

    /**
     * Maps every cursor row to an MXMCoreTrack, closes the cursor, and hands the list, empty when
     * the cursor is null, to the model.
     */
    static class TrackQueryHandler extends AsyncQueryHandler {
        private ContributeViewModel model;

        public TrackQueryHandler(ContentResolver cr, ContributeViewModel model) {
            super(cr);
            this.model = model;
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            ArrayList<MXMCoreTrack> tracks = new ArrayList<>();
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        MXMCoreTrack track = new MXMCoreTrack();
                        TrackCursorMapper.fillTrackFromCursor(track, cursor);
                        tracks.add(track);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            model.onTracksLoaded(tracks);
        }
    }
}
