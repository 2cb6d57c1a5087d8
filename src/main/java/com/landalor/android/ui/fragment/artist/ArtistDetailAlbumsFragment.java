/*
 * Returns AlbumLyricsActivity as the detail activity class the base artist albums fragment asks
 * for.
 */
package com.landalor.android.ui.fragment.artist;

import app.ui.AlbumLyricsActivity;

public class ArtistDetailAlbumsFragment extends BaseArtistDetailAlbumsFragment {
	
	@Override
	protected Class<?> getDetailActivityClass(){
		return AlbumLyricsActivity.class;
	}
}
