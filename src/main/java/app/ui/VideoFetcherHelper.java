/*
 * Queues background fetch jobs for the playing track and for up to two playlist neighbours on each
 * side, then reports the fetched tracks to a listener. Callers set the track id and the playlist
 * first, because both fetch methods read those fields when they are called. Each job is a
 * FletchJob handed to the shared MAIN fetcher at foreground priority, and its execute callback
 * passes getTrack() to the listener.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoFetcherHelper {
    /**
     * Neighbour window on each side, fixed at 2.
     */
    private final int prefetchCount;

    private long currentTrackId;
    private TrackListener listener;
    private LyricsFletcher fetcher;
    /**
     * Holds the caller's list itself, so changes the caller makes later are seen by the next
     * fetchPlaylist.
     */
    private ArrayList<MXMCoreTrack> tracks;
    private ArrayList<FletchJob> pendingTasks;

    public VideoFetcherHelper() {
        prefetchCount = 2;
        fetcher = null;
        fetcher = LyricsFletcher.getInstance(LyricsFletcher.FletchOrigin.MAIN);
        pendingTasks = new ArrayList<>();
    }

    public void setCurrentTrackId(long currentVideoId) {
        this.currentTrackId = currentVideoId;
    }

    public void setTracks(ArrayList<MXMCoreTrack> videos) {
        this.tracks = videos;
    }

    public void fetchCurrentVideo(Context context) {
        loadCurrentVideo(context);
    }

    public void fetchPlaylist(Context context) {
        loadNeighbours(context);
    }

    public void setListener(TrackListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        if (fetcher != null) {
            fetcher.stop();
        }
    }
    
    private void loadCurrentVideo(Context context) {
        try{
            FletchJob task = new FletchJob(){
                @Override
                public void execute() {
                    // The listener is read when the job runs, not when it is queued; if none is
                    // set at that point, the result is dropped.
                    if(listener != null){
                        listener.onTrackUpdated(getTrack());
                    }
                }
            };
            task.isVideoMode = true;
            task.turkey = RequestPriority.FOREGROUND;
            task.videoTrackId = currentTrackId;
            fetcher.enqueue(context, task);
        } catch (Exception e) {
            AppLogger.errorWithThrowable("VideoFetcherHelper","Error fetching current video", e);
        }
    }

    private void loadNeighbours(Context context) {
        try {
            // Nothing, playlist is null or empty
            if (tracks == null || tracks.size() == 0) {
                 return;
            }

            int currentIndex = -1;

            // Get the current track id idx
            for (int i = 0; i < tracks.size() ; i++) {
                // There is no break, so if an id occurs twice the last matching index wins.
                if (tracks.get(i).getTrackId() == currentTrackId) {
                    currentIndex = i;

                }
            }

            // track not found
            if (currentIndex < 0) {
                return;
            }

            // Example: with 5 tracks and current index 1, previousCount is 1 - max(-1, 0) = 1 and
            // nextCount is min(3, 4) - 1 = 2, so one job goes before (index 0) and two go after
            // (indexes 2 and 3).
            int previousCount = currentIndex - Math.max(currentIndex - prefetchCount, 0);
            int nextCount = Math.min(currentIndex + prefetchCount, tracks.size() - 1) - currentIndex;
            // Every job of this call shares both maps: each callback adds its track under its
            // playlist index and passes the whole map gathered so far, so the listener receives a
            // growing map.
            final HashMap<Integer, ModelTrack> results = new HashMap<Integer, ModelTrack>();
            final HashMap<FletchJob, Integer> taskIndexes = new HashMap<FletchJob, Integer>();


            // previousCount only decides whether the loop runs; the number of jobs is bounded by i
            // and by the index staying at or above 0.
            int i = 1;
            // i <= prefetchCount with prefetchCount 2 admits i = 1 and 2, so at most two jobs are
            // queued on each side.
            while (previousCount > 0
                    && i <= prefetchCount
                    && (currentIndex - i) > -1) {

                FletchJob task = new FletchJob(){
                    @Override
                    public void execute() {
                        results.put(taskIndexes.get(this), getTrack());
                        if(listener != null){
                            listener.onTracksLoaded(results);
                        }
                    }
                };

                task.isVideoMode = true;
                task.turkey = RequestPriority.FOREGROUND;
                // The index is stored before enqueue so the job can find it however early it runs.
                taskIndexes.put(task, currentIndex - i);
                long trackId = tracks.get(currentIndex - i).getTrackId();
                task.videoTrackId = trackId;
                fetcher.enqueue(context,task);
                pendingTasks.add(task);
                i++;
            }

            i = 1;
            while (nextCount > 0
                    && i <= prefetchCount
                    && (currentIndex + i) < tracks.size()) {

               FletchJob task = new FletchJob(){
                    @Override
                    public void execute() {
                        results.put(taskIndexes.get(this), getTrack());
                        if(listener != null){
                            listener.onTracksLoaded(results);
                        }
                    }
                };

                task.isVideoMode = true;
                task.turkey = RequestPriority.FOREGROUND;
                taskIndexes.put(task, currentIndex + i);
                long trackId = tracks.get(currentIndex + i).getTrackId();
                task.videoTrackId = trackId;
                fetcher.enqueue(context,task);
                pendingTasks.add(task);
                i++;
            }
        } catch (Exception e) {
            // Any exception while building or queuing jobs is logged and swallowed, so the caller
            // gets no signal, and jobs queued before it stay queued.
            AppLogger.errorWithThrowable("VideoFetcherHelper","Error while fetching playlist", e);
        }

    }

}
