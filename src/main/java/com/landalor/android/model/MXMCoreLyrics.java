/*
 * Extends the SDK lyrics model with crowd data: can-edit, verified, locked and flagged flags,
 * three crowd users tied to the lyrics, their verification and the subtitle, and two tracking
 * URLs. parseJson lets the superclass parse first. It then reads the flags and URLs from one
 * nested object and the users from the "lyrics" and "subtitle" objects, logging rather than
 * throwing if the user part fails. writeFieldsTo and readFieldsFrom carry the same fields through
 * Android parcels and must list them in identical order after the superclass fields; the offline
 * and refreshed markers are transient and are not written.
 */
package com.landalor.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.core.model.MXMSDKLyrics;

import java.io.Serializable;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lyrics model extended with the crowd information (editing rights,
 * verification, contributing users) and the tracking urls.
 */
public class MXMCoreLyrics extends MXMSDKLyrics implements Cloneable,
		Parcelable, Serializable {

	public MXMCoreLyrics() {
		super();
	}

	/**
	 * Whether the current user may edit; reset() sets it to true, and parseJson sets it to true
	 * only when the chosen object's can_edit equals 1.
	 */
	private boolean canEdit;
	private boolean verified;
	private boolean locked;
	/**
	 * reset() leaves all three users untouched. Each keeps its value until parseJson finds that
	 * user, a parcel read or a setter replaces it.
	 */
	protected MXMCrowdUser lyricsUser;
	protected MXMCrowdUser verifiedUser;
	protected MXMCrowdUser subtitleUser;
	private boolean flagged;
	private String htmlTrackingUrl;
	private String scriptTrackingUrl;

	@Override
	protected void reset() {
		super.reset();
		canEdit = true;
		verified = false;
		locked = false;
		flagged = false;
		htmlTrackingUrl = null;
		scriptTrackingUrl = null;
	}

	public MXMCoreLyrics(StatusCode statusCode) {
		super(statusCode);
	}

	public MXMCoreLyrics(int statusCode) {
		super(statusCode);
	}

	@Override
	public boolean parseJson(JSONObject json) {
		// The superclass result decides which nested object feeds the flags below, and it is also
		// the value this method returns.
		boolean isOk = super.parseJson(json);
		JSONObject jsonSub = JsonUtils.optJSONObject(json, "lyrics");
		JSONObject jsonSubs = JsonUtils.optJSONObject(json, "subtitle");

		// When the superclass parse succeeded, the flags and URLs come from the "subtitle" object,
		// otherwise from "lyrics". For example, a failed super parse takes can_edit from "lyrics"
		// even if "subtitle" is present.
		JSONObject newJson = isOk ? jsonSubs : jsonSub;

		// Only the value 1 sets a flag, so 0 or 2 both give false.
		canEdit = JsonUtils.optInt(newJson, "can_edit") == 1;
		verified = JsonUtils.optInt(newJson, "verified") == 1;
		locked = JsonUtils.optInt(newJson, "locked") == 1;
		scriptTrackingUrl = JsonUtils.optString(newJson, "script_tracking_url");
		htmlTrackingUrl = JsonUtils.optString(newJson, "html_tracking_url");

		try {

			if (jsonSub != null) {
				JSONObject jsonLyricsUser = JsonUtils.optJSONObject(jsonSub,
						"lyrics_user");
				if (jsonLyricsUser != null) {
					MXMCrowdUser.stripUnusedFields(jsonLyricsUser);
					lyricsUser = new MXMCrowdUser(jsonLyricsUser, "user");
				}
				JSONArray jsonVerifiedBy = JsonUtils.optJSONArray(jsonSub,
						"lyrics_verified_by");

				if (jsonVerifiedBy != null) {
					// Only the first verifier in the array is used. An empty array throws here and
					// the inner catch drops it, leaving verifiedUser unchanged so the subtitle
					// user below is still parsed.
					try {
						JSONObject jsonVerified = jsonVerifiedBy
								.getJSONObject(0);
						if (jsonVerified != null) {
							MXMCrowdUser.stripUnusedFields(jsonVerified);
							verifiedUser = new MXMCrowdUser(jsonVerified,
									"user");
						}
					} catch (Exception e) {

					}

				}
			}

			if (jsonSubs != null) {
				JSONObject jsonSubtitleUser = JsonUtils.optJSONObject(jsonSubs,
						"subtitle_user");
				if (jsonSubtitleUser != null) {
					MXMCrowdUser.stripUnusedFields(jsonSubtitleUser);
					subtitleUser = new MXMCrowdUser(jsonSubtitleUser, "user");
				}
			}

		} catch (Exception ex) {
			AppLogger.errorWithThrowable("MXMSDKLyrics",
					"Problem parsing crowd part of MXMCrowdLyrics", ex);
		}

		return isOk;

	}

	/** Same as getStatusCode(). */
	public StatusCode getStatus() {
		return getStatusCode();
	}

	@Override
	public StatusCode getStatusCode() {
		// Rebuilds the status from the superclass's numeric code, so callers receive the
		// StatusCode type imported here.
		return StatusCode.fromCode(super.getStatusCode().getCode());
	}

	public void setLyricsUser(MXMCrowdUser lyricsUser) {
		this.lyricsUser = lyricsUser;
	}

	public void setSubtitleUser(MXMCrowdUser subtitleUser) {
		this.subtitleUser = subtitleUser;
	}

	public MXMCrowdUser getLyricsUser() {
		return lyricsUser;
	}

	public MXMCrowdUser getSubtitleUser() {
		return subtitleUser;
	}

	public MXMCrowdUser getVerifiedUser() {
		return verifiedUser;
	}

	public void setVerifiedUser(MXMCrowdUser verifiedUser) {
		this.verifiedUser = verifiedUser;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public void setCanEdit(boolean canEdit) {
		this.canEdit = canEdit;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;

	}

	public boolean isLocked() {
		return locked;
	}

	public boolean isFlagged() {
		return flagged;
	}

	/**
	 * True once these lyrics were stored for offline use (the lyrics store marks the copy it
	 * saves or reads back); a fresh copy from the server is not.
	 */
	private transient boolean offlineSaved;

	public boolean isOfflineSaved() {
		return offlineSaved;
	}

	public void setOfflineSaved(boolean offlineSaved) {
		this.offlineSaved = offlineSaved;
	}

	public void setFlagged(boolean flagged) {
		this.flagged = flagged;
	}

	/** Set when these lyrics replaced older local ones after a refresh; not parcelled. */
	private transient boolean refreshed;

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getScriptTrackingUrl() {
		return scriptTrackingUrl;
	}

	public void setScriptTrackingUrl(String scriptTrackingUrl) {
		this.scriptTrackingUrl = scriptTrackingUrl;
	}

	public String getHtmlTrackingUrl() {
		return htmlTrackingUrl;
	}

	public void setHtmlTrackingUrl(String htmlTrackingUrl) {
		this.htmlTrackingUrl = htmlTrackingUrl;
	}

	@Override
	public void writeFieldsTo(Parcel out) {
		// Field order here must match readFieldsFrom exactly, after the superclass block. Booleans
		// travel as the ints 1 or 0, and absent users as null parcelables.
		super.writeFieldsTo(out);
		out.writeInt(canEdit ? 1 : 0);
		out.writeInt(verified ? 1 : 0);
		out.writeInt(locked ? 1 : 0);
		out.writeParcelable(lyricsUser, 0);
		out.writeParcelable(verifiedUser, 0);
		out.writeParcelable(subtitleUser, 0);
		out.writeInt(flagged ? 1 : 0);
		out.writeString(htmlTrackingUrl);
		out.writeString(scriptTrackingUrl);
	}

	@Override
	public void readFieldsFrom(Parcel in) {
		super.readFieldsFrom(in);
		// Only 1 maps to true, matching the 1/0 encoding written by writeFieldsTo.
		canEdit = in.readInt() == 1 ? true : false;
		verified = in.readInt() == 1 ? true : false;
		locked = in.readInt() == 1 ? true : false;
		// The MXMCrowdUser class loader lets the parcel rebuild the user objects; a null written
		// earlier reads back as null.
		lyricsUser = in.readParcelable(MXMCrowdUser.class.getClassLoader());
		verifiedUser = in.readParcelable(MXMCrowdUser.class.getClassLoader());
		subtitleUser = in.readParcelable(MXMCrowdUser.class.getClassLoader());
		flagged = in.readInt() == 1 ? true : false;
		htmlTrackingUrl = in.readString();
		scriptTrackingUrl = in.readString();
	}

	public static final Parcelable.Creator<MXMCoreLyrics> CREATOR = new Parcelable.Creator<MXMCoreLyrics>() {
		@Override
		public MXMCoreLyrics createFromParcel(Parcel in) {
			return new MXMCoreLyrics(in);
		}

		@Override
		public MXMCoreLyrics[] newArray(int size) {
			return new MXMCoreLyrics[size];
		}
	};

	public MXMCoreLyrics(Parcel in) {
		// Defaults come first through this(), then every parcelled field is overwritten in
		// writeFieldsTo order. The transient offline and refreshed markers stay false.
		this();
		readFieldsFrom(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The flags argument is not used; everything goes through writeFieldsTo.
		writeFieldsTo(dest);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// This class adds no deep copying, so any crowd user object the superclass clone leaves
		// shared stays shared with the original.
		MXMCoreLyrics clone = (MXMCoreLyrics) super.clone();
		return clone;
	}

}
