/*
 * Loads an artist by id, returning a cached copy when its status succeeded and it is unexpired,
 * otherwise fetching through the user session and caching a successful result. The cache hooks in
 * this class return null and store nothing, so each call fetches. Fetched artists without images
 * borrow those of their related artists. Placeholder drawables are handed out in rotation.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMTurkey;

public class ArtistHelper {

	protected static ArtistHelper instance = null;

	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static ArtistHelper getInstance() {
		if (instance == null) {
			instance = new ArtistHelper();
		}
		return instance;
	}

	private int placeholderIndex = 0;
	private final int[] placeholderIds = new int[] {
			R.drawable.artist_placeholder
	};

	public MXMCoreArtist getArtist(Context context, long artistId, long artistUpdateTime, RequestPriority local) {
		MXMCoreArtist artist = getCachedArtist(context, artistId);

		if (artist != null && artist.getStatus().isSuccess() && !artist.isExpired()) {
			return artist;
		}
		artist = fetchArtist(context, artistId, new MXMTurkey(local));
		if (artist != null) {
			// The caller's update time is stamped on any fetched artist, before the success check
			// that gates caching.
			artist.setUpdateTime(artistUpdateTime);
		}
		if (artist != null && artist.getStatus().isSuccess()) {
			cacheArtist(context, artist);
		}
		return artist;
	}

	public MXMCoreArtist fetchArtist(Context context, long artistId, MXMTurkey turkey) {
		MXMCoreArtist artist = BaseApplication.getUserSession().fetchArtist(context, artistId, turkey).getResult();

		if (artist != null && artist.getStatus().isSuccess()) {
			boolean hasImages = artist.getImages() != null && !artist.getImages().isEmpty();
			// Images of all related artists are merged into this artist's list, in related-artist
			// order.
			if (!hasImages && artist.hasRelatedArtists()) {
				for (MXMCoreArtist related : artist.getRelatedArtists()) {
					artist.getImages().addAll(related.getImages());
				}
			}
		}

		return artist;
	}

	public MXMCoreArtist getCachedArtist(Context context, long id) {
		return null;
	}

	public void cacheArtist(Context context, MXMCoreArtist artist) {
	}


	public int nextPlaceholderId() {
		// Cycles through the ids by index modulo length; with one id every call returns it.
		int result = placeholderIds[placeholderIndex++ % placeholderIds.length];
		return result;
	}

}
