/*
 * Bundles what the app holds for one track (metadata, lyrics, crowd lyrics, snippet, artist, sync
 * metadata, translation) and decides when cached parts must be fetched again. Identity is the
 * track id: equals and hashCode compare only that. clone deep-copies track, lyrics and snippet,
 * and parcelling carries only state, lastUpdate and six sub-models. checkCacheState combines the
 * track's two TTL timestamps with the timeouts of the "lyrics" cache scenario for a category and
 * returns TIMEOUT, REFRESH or NONE.
 */
package com.landalor.android.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.model.service.cache.MXMServiceCache;
import com.landalor.android.model.service.cache.MXMServiceCacheScenario;
import com.landalor.android.model.store.MXMCoreStoreElement;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;

import java.util.HashMap;
import java.util.List;

import app.ui.RefreshReason;
import app.ui.ConfigManager;

public class MXMCoreModelTrack implements Cloneable, Parcelable {

	/**
	 * state starts at 1 and lastUpdate at -1 in initFields; both are parcelled ahead of the
	 * sub-models.
	 */
	protected int state;
	protected long lastUpdate;
	protected MXMCoreTrack track;
	protected MXMCoreLyrics lyrics;
	protected MXMCrowdLyrics crowdLyrics;
	protected MXMCoreSnippet snippet;
	protected MXMCoreArtist artist;
	protected MXMCoreSyncMetadata syncMetadata;
	protected MXMCoreTranslation translation;
	protected boolean available;
	protected Bitmap artwork;
	protected String title;

	protected HashMap<String, List<MXMCoreStoreElement>> storeElements;

	/**
	 * initFields runs last and replaces the nulled track, lyrics and artist with placeholders
	 * built from status code 0. Only snippet, syncMetadata, crowdLyrics and translation start as
	 * null.
	 */
	public MXMCoreModelTrack() {
		snippet = null;
		track = null;
		lyrics = null;
		artist = null;
		syncMetadata = null;
		initFields();

	}

	private void initFields() {
		available = true;
		title = null;
		// Placeholders rather than null mean hasTrack and hasLyrics report true on a fresh
		// instance.
		track = new MXMCoreTrack(0);
		lyrics = new MXMCoreLyrics(0);
		artist = new MXMCoreArtist(0);
		storeElements = null;
		lastUpdate = -1;
		state = 1;
		artwork = null;
	}

	public String getTitle(){
		return title;
	}

	/**
	 * Copies only four references, so both models share those objects afterwards. Because
	 * getLyrics filters by status, a source whose lyrics lack a valid status hands over null
	 * lyrics.
	 */
	public void copyFrom(MXMCoreModelTrack src) {
		snippet = src.getSnippet();
		track = src.getTrack();
		lyrics = src.getLyrics();
		crowdLyrics = src.getCrowdLyrics();
	}

	public MXMCoreModelTrack(Parcel in) {
		// Defaults come first, so fields absent from the parcel (artist, availability, title,
		// artwork, store elements) keep their initFields values.
		initFields();
		createTrack(in);
	}

	public MXMCoreLyrics getLyrics() {
		// Returns null for lyrics without a valid status, so hasLyrics can be true while this
		// returns null.
		return (lyrics != null && lyrics.hasValidStatus()) ? lyrics : null;
	}

	public void setCrowdLyrics(MXMCrowdLyrics crowdLyrics) {
		this.crowdLyrics = crowdLyrics;
	}

	public MXMCrowdLyrics getCrowdLyrics() {
		return crowdLyrics;
	}

	public boolean hasLyrics() {
		return lyrics != null;
	}

	public boolean hasCrowdLyrics() {
		return crowdLyrics != null;
	}

	public int getLyricsStatusCode() {
		// Falls back to 703, the same code MXMCoreSnippet uses as its default status, when there
		// are no lyrics or no status.
		if (lyrics != null && lyrics.getStatusCode() != null)
			return lyrics.getStatusCode().getCode();
		else
			return 703;
	}

	public void setLyrics(MXMCoreLyrics lyrics) {
		this.lyrics = lyrics;
	}

	public MXMCoreArtist getArtist() {
		return (artist != null && artist.isSuccessful()) ? artist : null;
	}

	public void setArtist(MXMCoreArtist artist) {
		this.artist = artist;
	}

	public MXMCoreSyncMetadata getSyncMetadata() {
		return syncMetadata;
	}

	public boolean hasSnippet() {
		// Requires a successful status, not just a snippet object. A snippet that
		// parseFromTrackJson built without a "snippet" key carries 404 and fails here.
		return snippet != null && snippet.getStatusCode().isSuccess();
	}

	public MXMCoreSnippet getSnippet() {
		return snippet;
	}

	public void setSnippet(MXMCoreSnippet snippet) {
		this.snippet = snippet;
	}

	public String getSnippetBody() {
		return snippet != null ? snippet.getSnippetBody() : null;
	}

	public MXMCoreTrack getTrack() {
		return track != null ? track : null;
	}

	public boolean hasTrack() {
		return track != null;
	}

	public int getTrackStatusCode() {
		if (track != null && track.getStatusCode() != null)
			return track.getStatusCode().getCode();
		else
			return 703;
	}

	public void setTrack(MXMCoreTrack track) {
		this.track = track;
	}

	public void setStoreElements(
			HashMap<String, List<MXMCoreStoreElement>> stores) {
		this.storeElements = stores;
	}

	public void setTranslation(MXMCoreTranslation translation) {
		this.translation = translation;
	}

	public MXMCoreTranslation getTranslation() {
		return translation;
	}

	/**
	 * Builds up the html to be loaded into a WebView for this track's lyrics,
	 * i.e. includes the lyrics' script tracking url.
	 * 
	 * @return a string representing the lyrics html portion to be fetched via a
	 *         webview
	 */
	public String buildLyricsHtml() {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html><html><head></head><body>");
		// String.valueOf turns a null tracking URL into the text "null". htmlEncode escapes quotes
		// and angle brackets, so the URL cannot close the src attribute.
		html.append("<script type=\"text/javascript\" src=\"")
				.append(TextUtils.htmlEncode(String.valueOf(lyrics
						.getScriptTrackingUrl()))).append("\" ></script>");
		html.append("</body></html>");
		return html.toString();
	}

	public String getLyricsHtmlUrl() {
		// Returns an empty string instead of null when no HTML tracking URL is set.
		return (lyrics.getHtmlTrackingUrl() == null) ? "" : lyrics
				.getHtmlTrackingUrl();
	}

	@Override
	public boolean equals(Object another) {

		if (this == another) {
			return true;
		}
		if (!(another instanceof MXMCoreModelTrack)) {
			return false;
		}

		MXMCoreModelTrack anotherMxmCoreTrack = (MXMCoreModelTrack) another;

		// Two models with no track are equal; one null and one present are not.
		if (this.track == null || anotherMxmCoreTrack.track == null)
			return this.track == anotherMxmCoreTrack.track;
		return this.track.getTrackId() == anotherMxmCoreTrack.track
				.getTrackId();

	}

	@Override
	public int hashCode() {
		if (track == null)
			return 0;
		// Folds the long id into an int so equal ids give equal hashes; e.g. id 0x100000005 gives
		// 0x100000005 ^ 0x1 = 0x100000004, which casts to 4.
		long id = track.getTrackId();
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public Object clone() {
		MXMCoreModelTrack clone = null;
		try {
			// super.clone copies every field reference. Track, lyrics and snippet are then
			// replaced by their own clones; crowd lyrics, artist, sync metadata, translation,
			// artwork and store elements stay shared.
			clone = (MXMCoreModelTrack) super.clone();
			clone.track = track == null ? null : (MXMCoreTrack) track.clone();
			clone.lyrics = lyrics == null ? null : (MXMCoreLyrics) lyrics
					.clone();
			clone.snippet = snippet == null ? null : (MXMCoreSnippet) snippet
					.clone();
			return clone;

		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// Reached only when a clone call throws; the caller then gets a fresh default model
		// instead of a copy.
		return new MXMCoreModelTrack();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void createTrack(Parcel in) {
		// Read order must mirror writeToParcel exactly: state, lastUpdate, then track, lyrics,
		// crowd lyrics, sync metadata, snippet, translation.
		state = in.readInt();
		lastUpdate = in.readLong();
		track = in.readParcelable(MXMCoreTrack.class.getClassLoader());
		lyrics = in.readParcelable(MXMCoreLyrics.class.getClassLoader());
		crowdLyrics = in.readParcelable(MXMCrowdLyrics.class.getClassLoader());
		syncMetadata = in.readParcelable(MXMCoreSyncMetadata.class
				.getClassLoader());
		snippet = in.readParcelable(MXMCoreSnippet.class.getClassLoader());
		translation = in.readParcelable(MXMCoreTranslation.class
				.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
		dest.writeLong(lastUpdate);
		dest.writeParcelable(track, flags);
		dest.writeParcelable(lyrics, flags);
		dest.writeParcelable(crowdLyrics, flags);
		dest.writeParcelable(syncMetadata, flags);
		dest.writeParcelable(snippet, flags);
		dest.writeParcelable(translation, flags);
	}

	public static final Parcelable.Creator<MXMCoreModelTrack> CREATOR = new Parcelable.Creator<MXMCoreModelTrack>() {
		@Override
		public MXMCoreModelTrack createFromParcel(Parcel in) {
			return new MXMCoreModelTrack(in);
		}

		@Override
		public MXMCoreModelTrack[] newArray(int size) {
			return new MXMCoreModelTrack[size];
		}
	};

	public RefreshReason checkCacheState(String categoryName) {

		// Without a track there is nothing to judge, so a full reload is requested.
		if (track == null)
			return RefreshReason.TIMEOUT;

		MXMServiceCache cache = ConfigManager.getCache(new MXMServiceCacheScenario("lyrics", categoryName));


		// A track with a successful status uses the match windows; any other status uses the
		// nomatch windows in the else branch.
		if (track.getStatusCode().isSuccess()) {

			// Each deadline is a stored TTL timestamp plus a window from the cache config,
			// compared with the current time in milliseconds. For example, trackTtl 1000,
			// matchTimeout 500 and now 2000 give 1500 < 2000, so TIMEOUT.
			boolean trackTtl = (track.getTrackTtl() + cache.getTimeout()
					.getMatchTimeout()) < System.currentTimeMillis();
			boolean trackTtl2 = (track.getTrackTtl2() + cache.getTimeout()
					.getMatchRefresh()) < System.currentTimeMillis();

			// The hard timeout is checked before the softer refresh, so a track past both
			// deadlines gets TIMEOUT.
			if (trackTtl)
				return RefreshReason.TIMEOUT;

			if (trackTtl2)
				return RefreshReason.REFRESH;
            // The raw field is checked here, not getLyrics, so lyrics with any status pass on.
            if (lyrics == null)
                return RefreshReason.TIMEOUT;

			// A negative lyrics id switches to the nomatch windows, still measured from the
			// track's TTL timestamps.
			if (lyrics.getLyricsId() < 0) {

				boolean lyricTtl = (track.getTrackTtl() + cache.getTimeout()
						.getNomatchTimeout()) < System.currentTimeMillis();
				boolean lyricTtl2 = (track.getTrackTtl2() + cache.getTimeout()
						.getNomatchRefresh()) < System.currentTimeMillis();

				if (lyricTtl)
					return RefreshReason.TIMEOUT;

				if (lyricTtl2)
					return RefreshReason.REFRESH;
			}

			return RefreshReason.NONE;
		} else {
			// The same nomatch windows as above, applied when the track itself has no successful
			// status.
			boolean lyricTtl = (track.getTrackTtl() + cache.getTimeout()
					.getNomatchTimeout()) < System.currentTimeMillis();
			boolean lyricTtl2 = (track.getTrackTtl2() + cache.getTimeout()
					.getNomatchRefresh()) < System.currentTimeMillis();

			if (lyricTtl)
				return RefreshReason.TIMEOUT;

			if (lyricTtl2)
				return RefreshReason.REFRESH;

			return RefreshReason.NONE;
		}

	}

	/**
	 * available is set to true in initFields and is not parcelled, so an unparcelled model always
	 * reports true.
	 */
	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

}
