/*
 * Shows the user's streaming tracks (service 1 of StreamingManager) in a paged list, or a login
 * prompt when no account is selected or the service is not supported. Pages come through the
 * inherited endless-list machinery: startLoadingTracks triggers scrollListener.loadMore, which
 * reaches loadPage and loadTracksPage, and each row is bound by bindTrack. Three sources call
 * refresh or updateAuthState: onResume, the login listener while the fragment is between onResume
 * and onStop, and the credential broadcast receiver while it is between onStart and onStop. userId
 * is kept across recreation so that a refresh reloads only when the user changes.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.ui.SpotifyHelper;
import app.ui.BaseResponse;
import app.ui.R;
import app.ui.StreamingControlListener;
import app.ui.UserAccountManager;
import app.ui.StreamingManager;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.AnalyticsHelper;
import app.ui.ToolbarUtils;
import app.ui.MxmActivity;
import app.ui.LoginActivity;
import app.ui.NetworkUtils;
import app.ui.TypefaceHelper.FontAsset;
import app.ui.ViewUtils;
import app.ui.SpotifyHelper3;
import app.ui.RecyclerViewSupport;

public class SpotifySongsFragment extends EndlessListFragment {
    /**
     * Handles the auth button in two steps: with no selected account it opens app login, and with
     * an account but no supported service it opens the service's own login. Otherwise it does
     * nothing.
     */
    class AuthButtonListener implements View.OnClickListener {
        private AuthButtonListener() {}

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (R.id.fragment_spotify_auth_button == id) {
                if (!UserAccountManager.hasSelectedAccount(SpotifySongsFragment.this.getActivity())) {
                    LoginActivity.startLogin(SpotifySongsFragment.this.getActivity(), null, LoginActivity.DialogType.LOG_IN, 9, "spotify_connect");
                } else if (!StreamingManager.getInstance().isServiceSupported(1, SpotifySongsFragment.this.getActivity())) {
                    SpotifyHelper3.launchLogin(SpotifySongsFragment.this.getActivity());
                }
            }
        }
    }

    static class SongViewHolder extends ItemViewHolder {
        ImageView contentMenuImage;
        ImageView iconImage;
        ImageView logoImage;
        TextView line1Text;
        TextView line2Text;

        public SongViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Page result built locally by loadTracksPage, not by a network response.
     */
    class TrackPager extends BaseResponse<StreamingTrack> {

        private TrackPager() {}

        @Override
        public void setAvailable(int available) {
            this.available = available;
        }
    }

    private TextView authButton;
    private ViewGroup authLayout;
    private ViewStub authStub;
    private BroadcastReceiver credentialReceiver;
    private FragmentLifecycleCallbacks fragmentListener;
    StreamingControlListener spotifyLoginListener;
    private String userId;

    /**
     * Reacts to the credential result broadcast. It clears the list and shows the prompt when no
     * account remains, and otherwise either starts the service login or re-evaluates the auth
     * state.
     */
    class CredentialReceiver extends BroadcastReceiver {
        CredentialReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && !TextUtils.isEmpty(intent.getAction()) && "CredentialService.RESULT_CREDENTIAL_POST".equals(intent.getAction())) {
                if (!UserAccountManager.hasSelectedAccount(SpotifySongsFragment.this.getActivity())) {
                    // Items are cleared on the receiver's thread, but the adapter is notified and
                    // the view updated on the UI thread. If the fragment has no activity, the
                    // clear still happens without a redraw.
                    SpotifySongsFragment.this.adapter.clearItems();
                    if (SpotifySongsFragment.this.getActivity() != null) {
                        SpotifySongsFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SpotifySongsFragment.this.adapter.notifyDataSetChanged();
                                SpotifySongsFragment.this.updateAuthState(true);
                            }
                        });
                    }
                } else if (UserAccountManager.hasSelectedAccount(SpotifySongsFragment.this.getActivity())) {
                    if (!StreamingManager.getInstance().isServiceSupported(1, SpotifySongsFragment.this.getActivity())) {
                        SpotifyHelper3.launchLogin(SpotifySongsFragment.this.getActivity());
                    } else {
                        SpotifySongsFragment.this.updateAuthState(true);
                    }
                }
            }
        }
    }

    /**
     * Registered in the constructor, so every content-view creation starts a fresh first-page load
     * through onPullToRefresh.
     */
    class ContentViewCallbacks extends FragmentLifecycleCallbacks {
        ContentViewCallbacks() {
        }

        @Override
        public void onCreateViewFragment(Fragment fragment) {
            super.onCreateViewFragment(fragment);
            onPullToRefresh();
        }
    }

    class PlaybackListener implements StreamingControlListener {
        PlaybackListener() {
        }

        @Override
        public void onLoggedIn() {
            // Any login change re-reads the user id and auth state.
            refresh();
        }

        @Override
        public void onLoggedOut() {
            refresh();
        }

        @Override
        public void onLoginFailed() {
            refresh();
        }
    }

    /**
     * Assumes the row's context is an MxmActivity; any other context makes this cast throw.
     */
    class ContextMenuClickListener implements View.OnClickListener {
        ContextMenuClickListener() {
        }

        @Override
        public void onClick(View v) {
            ((MxmActivity) v.getContext()).openContextMenu(v);
        }
    }

    /**
     * The listeners are built once per instance, so onStart and onStop can register and unregister
     * the same receiver object, and onResume and onStop can add and remove the same login
     * listener.
     */
    public SpotifySongsFragment() {
        this.userId = null;
        this.credentialReceiver = new CredentialReceiver();
        this.fragmentListener = new ContentViewCallbacks();
        this.spotifyLoginListener = new PlaybackListener();
        super.setLifecycleCallbacks(this.fragmentListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(getLayoutId()).withGeneralErrorRes(R.layout.fragment_profile_empty_layout).withConnectionError().withLoaderVisible(true).build(getActivity(), container);
    }

    /**
     * Builds one page for the endless list. A null track list becomes an empty page, which is
     * reported with status 200 and available set to -1. The tracks are appended to pendingItems
     * and currentPage advances, so the next call asks for the following page. userId is refreshed
     * here as well, so a later refresh sees the id that produced the loaded data.
     */
    protected TrackPager loadTracksPage() {
        List<StreamingTrack> list = StreamingManager.getInstance().getTrackList(1, this.currentPage);
        this.userId = StreamingManager.getInstance().getUserId(1, getActivity());
        if (list == null) {
            list = new ArrayList();
        }
        TrackPager pager = new TrackPager();
        pager.setList((ArrayList) list);
        pager.setStatusCode(200);
        pager.setAvailable(-1);
        this.pendingItems.addAll(list);
        this.currentPage++;
        this.queryValue = System.currentTimeMillis();
        return pager;
    }

    @Override
    protected void bindItem(ItemViewHolder viewHolder, Parcelable parcelable, int position) {
        bindTrack(viewHolder, (StreamingTrack) parcelable, position);
    }

    /**
     * Typefaces and child views are looked up once per holder, so bindTrack only sets values on
     * them.
     */
    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Typeface regularTypeface = FontAsset.ROBOTO_REGULAR.getTypeface(inflater.getContext());
        Typeface mediumTypeface = FontAsset.ROBOTO_MEDIUM.getTypeface(inflater.getContext());
        View v = inflater.inflate(R.layout.playlist_list_item_spotify, parent, false);
        SongViewHolder songViewHolder = new SongViewHolder(v);
        songViewHolder.line1Text = (TextView) songViewHolder.contentView.findViewById(R.id.line1);
        songViewHolder.line1Text.setTypeface(regularTypeface);
        songViewHolder.line2Text = (TextView) songViewHolder.contentView.findViewById(R.id.line2);
        songViewHolder.line2Text.setTypeface(mediumTypeface);
        songViewHolder.logoImage = (ImageView) songViewHolder.contentView.findViewById(R.id.logo);
        songViewHolder.iconImage = (ImageView) songViewHolder.contentView.findViewById(R.id.icon);
        songViewHolder.contentMenuImage = (ImageView) songViewHolder.contentView.findViewById(R.id.content_menu_img);
        songViewHolder.contentMenuImage.setOnClickListener(new ContextMenuClickListener());
        return songViewHolder;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.fragment_spotify_tab_songs);
    }

    protected void bindTrack(ItemViewHolder viewHolder, StreamingTrack track, int position) {
        String previewUrl;
        SongViewHolder holder = (SongViewHolder) viewHolder;
        if (track == null) {
            return;
        }
        if (holder.line1Text != null) {
            holder.line1Text.setText(track.getArtist());
        }
        if (holder.line2Text != null) {
            holder.line2Text.setText(track.getAlbum());
        }
        holder.logoImage.setImageResource(track.getTrackNumber());
        if (getActivity() != null && holder.iconImage != null) {
            synchronized (holder.iconImage) {
                previewUrl = track.getPreviewUrl();
                // Picasso rejects an empty path, so an empty preview URL becomes null. Picasso
                // then shows the placeholder instead of starting a request.
                if (TextUtils.isEmpty(previewUrl)) {
                    previewUrl = null;
                }
                Picasso.with(getActivity()).load(previewUrl).error(R.drawable.placeholder_album_thumb).placeholder(R.drawable.placeholder_album_thumb).fit().noFade().fit().into(holder.iconImage);
            }
        }
    }

    @Override
    protected String getGeneralErrorMessage() {
        return null;
    }

    @Override
    protected String getGeneralErrorSubMessage() {
        return getString(R.string.spotify_empty_playlist);
    }

    @Override
    protected int getGeneralErrorIconRes() {
        return R.drawable.fragment_spotify_no_playlist_placeholder;
    }

    /**
     * Collects getTitle of every item in allItems, in list order, and hands that list to the
     * player with the clicked position unchanged. Position therefore indexes into allItems. For
     * example, clicking the third row plays from ids.get(2).
     */
    @Override
    protected void onItemClicked(int position) {
        ArrayList<String> ids = new ArrayList();
        for (Object track : this.allItems) {
            ids.add(((StreamingTrack) track).getTitle());
        }
        SpotifyHelper.playTrackIds(getActivity(), ids, position, false);
    }

    @Override
    protected BaseResponse loadPage() {
        return loadTracksPage();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_spotify_music;
    }

    /**
     * Restores the id saved in onSaveInstanceState, so the first refresh after recreation sees the
     * same id and keeps the list instead of reloading it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.userId = savedInstanceState.getString("user_id");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CredentialService.RESULT_CREDENTIAL_POST");
        // Paired with the unregister in onStop. The receiver is registered only while the fragment
        // is started.
        getActivity().registerReceiver(this.credentialReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh runs before the listener is added, so a login change during this call is not
        // delivered to it.
        refresh();
        StreamingManager.getInstance().addListener(1, this.spotifyLoginListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("user_id", this.userId);
        super.onSaveInstanceState(outState);
    }

    /**
     * authStub is captured here, and setupAuthView depends on it, so the auth view can only be
     * shown after the content view exists.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();
        this.swipeEnabled = true;
        this.adjustProgressOffset = false;
        this.authStub = (ViewStub) getContentView().findViewById(R.id.layout_spotify_auth_stub);
        RecyclerViewSupport.attach(this.recyclerView).setListener(null);
        updateDropshadowForScroll(this.recyclerView);
        // Drops the loading footer when the base class reports no more pages to fetch.
        if (!this.needToContinue) {
            removeLoadingFooter();
        }
    }

    /**
     * Shows a footer only when the list is empty, then releases the service's cached state and
     * restarts at page 1. The next loadTracksPage therefore fetches the first page again.
     */
    @Override
    protected void onPullToRefresh() {
        super.onPullToRefresh();
        if (!hasItems()) {
            addLoadingFooter();
        }
        StreamingManager.getInstance().release(1);
        this.currentPage = 1;
        startLoadingTracks();
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(this.credentialReceiver);
        StreamingManager.getInstance().removeListener(1, this.spotifyLoginListener);
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The toast formats "Spotify" into either the linked or the unlinked string, depending on
        // whether the service is supported after the returned result.
        if (requestCode == 207 && resultCode == 113) {
            Object[] objArr = new Object[1];
            objArr[0] = "Spotify";
            Toast.makeText(getActivity(), getString(StreamingManager.getInstance().isServiceSupported(1, getActivity()) ? R.string.account_linked : R.string.account_unlinked, objArr), Toast.LENGTH_SHORT).show();
            updateAuthState(true);
        }
    }

    /**
     * Offline, only the connection error is shown and nothing else changes. When auth is needed,
     * the prompt is shown, the empty state is suppressed and pull-to-refresh is disabled. The
     * toolbar title switches between the auth header and the songs title to match.
     */
    private void updateAuthState(boolean load) {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
            return;
        }
        // authNeeded is false only when the service is supported. In that case startLoadingTracks
        // takes its loading branch and does not call back here, so the two methods cannot loop
        // while the network stays up.
        boolean authNeeded = isAccountUnlinked(getActivity());
        if (authNeeded) {
            this.suppressEmptyState = true;
            setupAuthView();
            showContent();
        } else {
            this.suppressEmptyState = false;
            // Loads only when the service is not logged in.
            if (!StreamingManager.getInstance().isLoggedIn(1, getActivity())) {
                startLoadingTracks();
            }
        }
        setRefreshEnabled(!authNeeded);
        if (this.authLayout != null) {
            this.authLayout.setVisibility(authNeeded ? View.VISIBLE : View.GONE);
        }
        ToolbarUtils.setTitleRes(getHostActivity(), authNeeded ? R.string.fragment_spotify_auth_text_header : R.string.fragment_spotify_tab_songs);
    }

    /**
     * There are three outcomes. With no network it shows content and the connection error. With
     * the service supported it stamps queryValue and asks the scroll listener for the next page.
     * Otherwise it falls back to updateAuthState to show the login prompt.
     */
    private void startLoadingTracks() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showContent();
            showNoConnectionError();
        } else if (StreamingManager.getInstance().isServiceSupported(1, getActivity())) {
            this.queryValue = System.currentTimeMillis();
            this.scrollListener.loadMore();
        } else {
            updateAuthState(true);
        }
    }

    /**
     * Does nothing while the fragment is not attached, because the lookups below need the
     * activity.
     */
    public void refresh() {
        if (isAdded()) {
            String newUserId = StreamingManager.getInstance().getUserId(1, getActivity());
            if (!isAccountUnlinked(getActivity())) {
                // Logged on every refresh while the account is linked, including repeated resumes.
                AnalyticsHelper.logEvent("playlist_spotify.showed");
            }
            // An empty user id clears the list. A different id clears it and reloads. The
            // same id keeps the list.
            if (TextUtils.isEmpty(newUserId)) {
                resetList();
            } else if (!TextUtils.equals(newUserId, this.userId)) {
                resetList();
                startLoadingTracks();
            }
            // The id is stored even when empty, so a later non-empty id counts as a change and
            // triggers a load.
            this.userId = newUserId;
            updateAuthState(true);
        }
    }

    /**
     * Inflates the stub only once, because a ViewStub cannot be inflated twice. authLayout then
     * stays non-null, and later calls skip straight out.
     */
    private void setupAuthView() {
        if (this.authLayout == null) {
            this.authLayout = (ViewGroup) this.authStub.inflate();
            this.authButton = (TextView) this.authLayout.findViewById(R.id.fragment_spotify_auth_button);
            this.authButton.setOnClickListener(new AuthButtonListener());
            this.authButton.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
            // With a transparent status bar, the header gets extra top padding equal to the status
            // bar height, so its content is not drawn under the bar.
            if (getHostActivity().isStatusBarTransparent()) {
                ViewGroup header = (ViewGroup) this.authLayout.findViewById(R.id.fragment_spotify_auth_header);
                header.setPadding(header.getPaddingLeft(), header.getPaddingTop() + ViewUtils.getStatusBarHeight(getActivity()), header.getPaddingRight(), header.getPaddingBottom());
            }
            if (ViewUtils.isSmallScreen(getActivity())) {
                this.authLayout.findViewById(R.id.fragment_spotify_auth_image).setVisibility(View.GONE);
            }
            ((TextView) this.authLayout.findViewById(R.id.fragment_spotify_auth_text_main)).setTypeface(FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
            ((TextView) this.authLayout.findViewById(R.id.fragment_spotify_auth_text_su)).setTypeface(FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));
            // Pill-shaped button: filled normally, outlined when pressed
            try {
                DisplayMetrics metrics = ViewUtils.getDisplayMetrics(getActivity());
                this.authButton.measure(metrics.widthPixels, metrics.heightPixels);
                this.authButton.getMeasuredWidth();
                // Half the measured height, using integer division, gives fully rounded ends. For
                // example, a height of 97 gives 48. All eight radii, an x and y pair for each
                // corner, take this value.
                float roundCorner = (float) (this.authButton.getMeasuredHeight() / 2);
                float[] outerRadii = new float[8];
                for (int i = 0; i < outerRadii.length; i++) {
                    outerRadii[i] = roundCorner;
                }
                // getColor can throw Resources.NotFoundException. Both drawables and the text
                // colours depend on it, so on failure the button keeps its layout background.
                int color = getResources().getColor(R.color.spotify_green);
                ShapeDrawable contentDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                contentDrawable.getPaint().setColor(color);
                ShapeDrawable pressedDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
                pressedDrawable.getPaint().setColor(color);
                pressedDrawable.getPaint().setStyle(Paint.Style.STROKE);
                // The outline is 2dp converted to pixels, so its thickness scales with screen
                // density.
                pressedDrawable.getPaint().setStrokeWidth(ViewUtils.dpToPx(2.0f, getActivity()));
                StateListDrawable drawable = new StateListDrawable();
                // StateListDrawable uses the first matching entry, so the specific state must be
                // added before WILD_CARD, or the filled drawable would always win.
                drawable.addState(new int[]{16842919}, pressedDrawable);
                drawable.addState(StateSet.WILD_CARD, contentDrawable);
                // The text colour uses the same state and its negation: green on the outlined
                // background and -1 on the filled one.
                this.authButton.setTextColor(new ColorStateList(new int[][]{new int[]{16842919}, new int[]{-16842919}}, new int[]{color, -1}));
                ViewUtils.setBackground(this.authButton, drawable);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null context skips the account check and leaves only the service check. For example, with
     * a null context and the service supported, the result is false. Otherwise it returns true
     * when no account is selected or the service is unsupported.
     */
    public boolean isAccountUnlinked(Context context) {
        return (context != null && !UserAccountManager.hasSelectedAccount(context)) || !StreamingManager.getInstance().isServiceSupported(1, context);
    }
}
