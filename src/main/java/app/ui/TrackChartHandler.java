package app.ui;

import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;

/**
 * Response of macro.chart.get: the chart's "track_list", each track with its best video (parsed
 * by TrackResponse).
 */
public class TrackChartHandler extends TrackResponse {

    /**
     * The chart's tracks in chart order; empty when the call failed.
     */
    public ArrayList<MXMCoreTrack> getTracks() {
        ArrayList<MXMCoreTrack> tracks = new ArrayList<MXMCoreTrack>();
        if (getList() != null) {
            for (Object track : getList()) {
                tracks.add((MXMCoreTrack) track);
            }
        }
        return tracks;
    }
}
