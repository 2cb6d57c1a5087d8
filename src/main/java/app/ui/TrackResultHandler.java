/*
 * Narrows BaseTrackHandler's SDK track to an MXMCoreTrack. createSdkTrack delegates to
 * createTrack, and getTrack casts the base track back and stamps it with getTrackIdentifier on
 * every call. getSdkTrack and getData both return that stamped track.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.model.MXMSDKTrack;
import com.landalor.android.model.MXMCoreTrack;

public class TrackResultHandler extends BaseTrackHandler {

	@Override
	public MXMSDKTrack getSdkTrack() {
		return this.getTrack();
	}

	@Override
	public Object getData() {
		return this.getTrack();
	}

	@Override
	protected MXMSDKTrack createSdkTrack(int sdkId) {
		return this.createTrack(sdkId);
	}

	public TrackResultHandler() {
	}

	public TrackResultHandler(StatusCode currentCode) {
		super(currentCode);
	}

	/**
	 * The cast in getTrack relies on tracks being built here; an override must still return an
	 * MXMCoreTrack.
	 */
	protected MXMCoreTrack createTrack(int sdkId) {
		return new MXMCoreTrack(sdkId);
	}

	public MXMCoreTrack getTrack() {
		MXMCoreTrack t = (MXMCoreTrack) super.getSdkTrack();
		t.setLocalTrackId(getTrackIdentifier());
		return t;
	}
}
