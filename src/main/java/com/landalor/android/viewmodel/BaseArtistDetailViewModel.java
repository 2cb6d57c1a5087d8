/*
 * Loads an artist and four dependent sections (albums, top tracks, related artists, similar
 * artists) on the network executor and publishes each through its own LiveData. Loading is keyed
 * by section number: loadSection records a LoadTask in pendingLoads so a section already queued is
 * not queued again, and each task clears its entry when done. A forever observer on artistData
 * drives the flow: whenever an artist is set or posted, it requests sections 1 to 4. Subclasses
 * can swap the artist lookup through getPolicy and inspect top tracks through onArtistLoaded.
 */
package com.landalor.android.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.content.Context;
import android.util.SparseArray;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMTurkey;

import java.lang.ref.WeakReference;

import app.ui.AlbumResponse;
import app.ui.AppHelper;
import app.ui.ArtistHelper;
import app.ui.ArtistResponse;
import app.ui.BaseApplication;
import android.arch.lifecycle.ViewModel;
import app.ui.CrowdUserHandler;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.MutableLiveData;
import app.ui.RequestPriority;
import android.arch.lifecycle.Observer;
import app.ui.TrackResultHandler;

public class BaseArtistDetailViewModel extends AndroidViewModel {
    private long artistId;
    private MutableLiveData<MXMCoreArtist> artistData = new MutableLiveData<>();
    private MutableLiveData<TrackResultHandler> topTracks = new MutableLiveData<>();
    private MutableLiveData<AlbumResponse> albums = new MutableLiveData<>();
    private MutableLiveData<CrowdUserHandler> similarArtists = new MutableLiveData<>();
    private MutableLiveData<ArtistResponse> relatedArtists = new MutableLiveData<>();
    /**
     * Sections currently queued or running, keyed by section number; every access is synchronized
     * on this array because tasks clear entries from executor threads.
     */
    private SparseArray<LoadTask> pendingLoads = new SparseArray<>();
    private ArtistListener listener;

    public BaseArtistDetailViewModel(Application application, long artistId, MXMCoreArtist artist) {
        super(application);
        this.artistId = artistId;

        listener = new ArtistListener(this);
        // observeForever keeps the listener active without a lifecycle owner, so onCleared must
        // remove it; it is attached before the first setValue so a passed-in artist triggers the
        // section loads at once.
        artistData.observeForever(listener);

        // A successfully loaded artist skips the network request for section 0; any other case,
        // including null, fetches it, and the posted result then triggers the other sections.
        if (artist != null && artist.getStatus().isSuccess()) {
            artistData.setValue(artist);
        } else {
            loadSection(0);
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        artistData.removeObserver(listener);
    }

    public LiveData<MXMCoreArtist> getArtist() {
        return artistData;
    }

    public LiveData<AlbumResponse> getAlbums() {
        return albums;
    }

    public LiveData<TrackResultHandler> getTopTracks() {
        return topTracks;
    }

    public LiveData<ArtistResponse> getRelatedArtists() {
        return relatedArtists;
    }

    public LiveData<CrowdUserHandler> getSimilarArtists() {
        return similarArtists;
    }

    /**
     * Re-setting an already loaded artist re-notifies the listener, which requeues sections 1 to 4
     * without fetching the artist again; otherwise the artist itself is reloaded.
     */
    public void refresh() {
        MXMCoreArtist artist = artistData.getValue();

        if (artist != null && artist.getStatus().isSuccess()) {
            artistData.setValue(artist);
        } else {
            loadSection(0);
        }
    }

    /**
     * Queues one section load, returning without work when no application instance exists or the
     * section is still pending. Example: calling loadSection(3) twice before the first task
     * finishes queues one task, because the second call finds entry 3 in pendingLoads.
     */
    void loadSection(int section) {
        BaseApplication application = BaseApplication.getInstance();
        if (application == null) {
            return;
        }

        LoadTask task = new LoadTask(getApplication(), this, section);
        synchronized (pendingLoads) {
            if (isPending(section)) {
                return;
            }
            pendingLoads.put(section, task);
        }

        application.getNetworkExecutor().execute(task);
    }

    private boolean isPending(int section) {
        synchronized (pendingLoads) {
            return pendingLoads.get(section) != null;
        }
    }

    private void clearPending(int section) {
        synchronized (pendingLoads) {
            pendingLoads.remove(section);
        }
    }

    public boolean isAnyPending() {
        return isPending(0) || isPending(1) || isPending(2) || isPending(3) || isPending(4);
    }

    private <T> void setData(MutableLiveData<T> observableValue, T data) {
        // postValue lets worker threads publish; when several posts land before the main thread
        // runs, observers see only the last value.
        observableValue.postValue(data);
    }

    /**
     * Hook called on the executor thread with the top-tracks result after invalid items are
     * removed and before it is posted.
     */
    protected void onArtistLoaded(TrackResultHandler tracksRes) {

    }

    protected ArtistHelper getPolicy() {
        return ArtistHelper.getInstance();
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        protected final Application application;
        protected final MXMCoreArtist artist;
        protected final long artistId;

        public Factory(Application application, long artistId, MXMCoreArtist artist) {
            this.application = application;
            this.artistId = artistId;
            this.artist = artist;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            return (T) new BaseArtistDetailViewModel(application, artistId, artist);
        }
    }

    static class ArtistListener implements Observer<MXMCoreArtist> {
        /**
         * Weak reference: once the model is collected, the callback does nothing.
         */
        private WeakReference<BaseArtistDetailViewModel> modelRef;

        private ArtistListener(BaseArtistDetailViewModel model) {
            this.modelRef = new WeakReference<>(model);
        }

        @Override
        public void onChanged(MXMCoreArtist data) {
            onArtistReady(data);
        }

        public void onArtistReady(MXMCoreArtist artist) {
            BaseArtistDetailViewModel model = modelRef == null ? null : modelRef.get();
            if (model == null) {
                return;
            }

            // Each call is ignored if that section is already pending; top tracks are submitted to
            // the executor first.
            model.loadSection(2);
            model.loadSection(1);
            model.loadSection(4);
            model.loadSection(3);
        }
    }

    // Sections: 0 artist, 1 albums, 2 top tracks, 3 related artists, 4 similar artists.
    static class LoadTask implements Runnable {
        private WeakReference<Context> contextRef;
        private WeakReference<BaseArtistDetailViewModel> modelRef;
        private int section;

        private LoadTask(Context context, BaseArtistDetailViewModel model, int section) {
            contextRef = new WeakReference<>(context);
            modelRef = new WeakReference<>(model);
            this.section = section;
        }

        @Override
        public void run() {
            // Both references are weak, so a task that outlives its context or model ends without
            // doing anything, and its pendingLoads entry stays in place.
            Context context = contextRef == null ? null : contextRef.get();
            if (context == null) {
                return;
            }

            BaseArtistDetailViewModel model = modelRef == null ? null : modelRef.get();
            if (model == null) {
                return;
            }

            switch (section) {
                case 0:
                    MXMCoreArtist loadedArtist = model.getPolicy().getArtist(context, model.artistId, -1L,
                        RequestPriority.FOREGROUND);

                    MXMCoreArtist artist = model.artistData.getValue();
                    // equals decides whether anything changed; when it did and an artist was
                    // already shown, the four dependent lists are posted as null first so stale
                    // sections are cleared before the new artist arrives.
                    if (artist != null && artist.equals(loadedArtist)) {
                        model.clearPending(section);
                        return;
                    } else if (artist != null) {
                        model.setData(model.topTracks, null);
                        model.setData(model.albums, null);
                        model.setData(model.similarArtists, null);
                        model.setData(model.relatedArtists, null);
                    }

                    // Posting the new artist wakes the listener, which queues sections 1 to 4.
                    model.setData(model.artistData, loadedArtist);
                    // falls through: albums are loaded together with the artist
                case 1:
                    AlbumResponse albumRes =
                        BaseApplication.getUserSession().getArtistAlbums(context, model.artistId, null, 0, 6,
                            "s_release_date", "desc", new MXMTurkey("desc", RequestPriority.FOREGROUND));
                    // Invalid items are stripped before posting; clearPending uses the task's own
                    // section, so when falling through from section 0 it clears entry 0, not entry
                    // 1.
                    AppHelper.removeInvalidItems(albumRes.getList());
                    model.clearPending(section);
                    model.setData(model.albums, albumRes);
                    break;
                case 2:
                    TrackResultHandler tracksRes =
                        BaseApplication.getUserSession().searchTracks(context, model.artistId, false, 0, 5,
                            "s_track_rating", "desc", new MXMTurkey("playing", RequestPriority.FOREGROUND));
                    AppHelper.removeInvalidItems(tracksRes.getList());
                    // The subclass hook runs before the pending entry is cleared and the result is
                    // posted, so it finishes before topTracks observers are notified.
                    model.onArtistLoaded(tracksRes);
                    model.clearPending(section);
                    model.setData(model.topTracks, tracksRes);
                    break;
                case 3:
                    ArtistResponse relatedRes = BaseApplication.getUserSession()
                        .getArtistRelated(context, model.artistId, 0, 6, new MXMTurkey(RequestPriority.FOREGROUND));
                    model.clearPending(section);
                    model.setData(model.relatedArtists, relatedRes);
                    break;
                case 4:
                    CrowdUserHandler simRes =
                        BaseApplication.getUserSession().getChartUsers(context, model.artistId, 0, 10,
                            new MXMTurkey(RequestPriority.FOREGROUND));
                    model.clearPending(section);
                    model.setData(model.similarArtists, simRes);
                    break;
                default:
                    // Unknown section numbers only release their pending entry.
                    model.clearPending(section);
                    break;
            }
        }
    }
}
