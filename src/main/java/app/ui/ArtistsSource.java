/*
 * Supplies an observable list of artists and a call to reload it.
 */
package app.ui;

import android.arch.lifecycle.LiveData;

import com.landalor.android.model.MXMCoreArtist;

import java.util.List;

public interface ArtistsSource {

    LiveData<List<MXMCoreArtist>> getArtists();

    void refresh();
}
