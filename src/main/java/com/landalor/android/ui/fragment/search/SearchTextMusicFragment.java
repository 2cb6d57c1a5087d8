/*
 * Runs a forced local search in onCreate and receives its results through a local broadcast
 * receiver, which is registered in onCreate and removed in onDestroy. The receiver ignores
 * broadcasts for any other request id. It replaces the contents of the results list, which the
 * adapter wraps, then switches the screen between the list and the no-result error. The loader
 * shows only while no results have arrived, and each tap is sent to openItem by item type.
 */
package com.landalor.android.ui.fragment.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.landalor.android.model.MXMAlbum;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.service.BaseSearchMacroService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.ArrayList;

import app.ui.AlbumDetailActivity;
import app.ui.MusicService;
import app.ui.R;
import app.ui.SpotifyHelper;
import app.ui.ViewUtils;

/**
 * All the music on the device that matches the current search ("show all" of the local section):
 * artists, albums and songs from MusicService's local search, one row each. An artist or album
 * opens its detail screen, a song plays.
 */
public class SearchTextMusicFragment extends MXMFragment {

    /**
     * The adapter uses this same list as its data, so clearing or refilling it changes what the
     * adapter shows once it is notified.
     */
    private final ArrayList<Parcelable> results = new ArrayList<Parcelable>();
    private ResultsAdapter adapter;
    /**
     * Set to null when the search could not start; the receiver then ignores every broadcast.
     */
    private BaseSearchMacroService.Request request;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result carrying this fragment's request id is taken, so results for other
            // searches leave the list alone.
            if (request == null || intent.getIntExtra(BaseSearchMacroService.EXTRA_REQUEST_ID, -1) != request.getId()) {
                return;
            }
            // A missing result extra leaves the list empty, which shows the error below.
            ArrayList<Parcelable> found = intent.getParcelableArrayListExtra(BaseSearchMacroService.EXTRA_LOCAL_RESULT);
            results.clear();
            if (found != null) {
                results.addAll(found);
            }
            // Before onCreateView there is no adapter yet. The list is still filled, and the view
            // built later reads it.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (results.isEmpty()) {
                showGeneralErrorRes(R.string.error_no_lyrics_search_result);
            } else {
                showContent();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the search starts, so this request's result arrives at
        // a listener that is already in place.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(BaseSearchMacroService.ACTION_LOCAL_SEARCH_RESULT));
        // The query comes from the hosting activity's "query" extra and may be null.
        String query = getActivity().getIntent() == null ? null : getActivity().getIntent().getStringExtra("query");
        request = new BaseSearchMacroService.Request(query).withForce();
        if (!request.startSearch(getActivity(), MusicService.class)) {
            request = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ResultsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header, so the row position indexes results directly.
                openItem(results.get(position));
            }
        });
        // If results arrived before the view was built, the loader starts out hidden.
        return new MXMFragment.Builder()
                .withContentView(list)
                .withLoaderVisible(results.isEmpty())
                .withGeneralError()
                .build(getActivity(), container);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * For an artist, the value of getUpdateTime is passed as a decimal string in the "artist"
     * extra, and the album name is empty. For an album, getLastUpdated goes in "album", and the
     * same getters the adapter shows as album and artist give the two name extras. A track plays
     * as a one-track queue starting at index 0. Any other type does nothing.
     */
    private void openItem(Parcelable item) {
        if (item instanceof MXMCoreArtist) {
            MXMCoreArtist artist = (MXMCoreArtist) item;
            Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
            intent.putExtra("artist", Long.valueOf(artist.getUpdateTime()).toString());
            intent.putExtra("artist_string", artist.getName());
            intent.putExtra("album_string", "");
            ViewUtils.startActivitySafely(getContext(), intent);
        } else if (item instanceof MXMAlbum) {
            MXMAlbum album = (MXMAlbum) item;
            Intent intent = new Intent(getContext(), AlbumDetailActivity.class);
            intent.putExtra("album", Long.valueOf(album.getLastUpdated()).toString());
            intent.putExtra("album_string", album.getAlbumUrl());
            intent.putExtra("artist_string", album.getMusicbrainzId());
            ViewUtils.startActivitySafely(getContext(), intent);
        } else if (item instanceof MXMCoreTrack) {
            SpotifyHelper.playTracks(getActivity(), new long[]{((MXMCoreTrack) item).getLocalTrackId()}, 0);
        }
    }

    /** Two lines a row: the name, then what it is (artist, album artist, song artist - album). */
    class ResultsAdapter extends ArrayAdapter<Parcelable> {

        ResultsAdapter(Context context) {
            // The fragment's results list is the adapter's data, and text1 is the field the base
            // adapter fills.
            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, results);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the two-line row and sets text1 from the item's
            // toString. The branches below replace that text for the three known types.
            View row = super.getView(position, convertView, parent);
            TextView line1 = (TextView) row.findViewById(android.R.id.text1);
            TextView line2 = (TextView) row.findViewById(android.R.id.text2);
            Parcelable item = getItem(position);
            if (item instanceof MXMCoreArtist) {
                line1.setText(orUnknown(((MXMCoreArtist) item).getName(), R.string.unknown_artist_name));
                // The second line is cleared because a reused row may still hold text from an
                // earlier item.
                line2.setText(null);
            } else if (item instanceof MXMAlbum) {
                line1.setText(orUnknown(((MXMAlbum) item).getAlbumUrl(), R.string.unknown_album_name));
                line2.setText(orUnknown(((MXMAlbum) item).getMusicbrainzId(), R.string.unknown_artist_name));
            } else if (item instanceof MXMCoreTrack) {
                MXMCoreTrack track = (MXMCoreTrack) item;
                line1.setText(track.getTrackLocalName());
                // Gives, for example, "The Larks - Dawn"; a missing album shows the unknown-album
                // text after the dash.
                line2.setText(orUnknown(track.getArtistLocalName(), R.string.unknown_artist_name) + " - "
                        + orUnknown(track.getAlbumLocalName(), R.string.unknown_album_name));
            }
            return row;
        }

        private String orUnknown(String name, int unknownRes) {
            // A null name, or the media store's unknown marker, is replaced with the given string
            // resource.
            return name == null || name.equals(MediaStore.UNKNOWN_STRING) ? getContext().getString(unknownRes) : name;
        }
    }
}
