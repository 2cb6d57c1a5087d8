/*
 * Shows the signed-in user's playlists for streaming service 1 in an endless list with
 * pull-to-refresh, or an inflated sign-in panel when no account is selected or that service is not
 * supported. onResume, the credential broadcast receiver and the login-state listener all funnel
 * into onAccountChanged or updateAuthState. Those two compare the stored userId, reset the list
 * when the user changes and decide between the auth panel and a playlist refresh. refreshPlaylists
 * only stamps queryValue and resets scrollListener. loadPlaylistsPage then fetches the page
 * numbered by currentPage, appends it to pendingItems and advances currentPage, so onPullToRefresh
 * must set currentPage back to 1 before refreshing.
 */
package com.landalor.android.ui.fragment.spotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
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

import com.landalor.android.streaming.model.StreamingPlaylist;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import app.ui.UserAccountManager;
import app.ui.AlbumDetailActivity;
import app.ui.AnalyticsHelper;
import app.ui.BaseResponse;
import app.ui.FastScrollerHelper;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.LoginActivity;
import app.ui.MxmActivity;
import app.ui.NetworkUtils;
import app.ui.R;
import app.ui.SpotifyHelper3;
import app.ui.StreamingControlListener;
import app.ui.StreamingManager;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

public class SpotifyPlaylistsFragment extends EndlessListFragment {

    /**
     * Handles clicks on the auth button only; other view ids are ignored. Without a selected
     * account it starts the login dialog with request code 9. With an account but service 1
     * unsupported it launches the Spotify login instead. When both checks pass a click does
     * nothing.
     */
    class AuthClickListener implements View.OnClickListener {
        private AuthClickListener() {
        }

        @Override public void onClick(final View v) {
            int id = v.getId();
            if (R.id.fragment_spotify_auth_button==id) {
                if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                    LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, 9, "spotify_connect");
                } else if (!StreamingManager.getInstance().isServiceSupported(1,getActivity())) {
                    SpotifyHelper3.launchLogin(getActivity());
                }
            }
        }
    }


    /**
     * Row views for one playlist; the constructor only passes the view up, and
     * createItemViewHolder fills every field afterwards.
     */
    static class PlaylistViewHolder extends ItemViewHolder {

        TextView titleView;
        TextView subtitleView;
        ImageView logoView;
        ImageView iconView;
        ImageView menuButton;
        public PlaylistViewHolder(View v) {
            super(v);
        }

    }

    /**
     * Response wrapper for one page of playlists; setAvailable just stores the value, which
     * loadPlaylistsPage always sets to -1.
     */
    class PlaylistList extends BaseResponse<StreamingPlaylist> {
        private PlaylistList() {
        }

        @Override
        public void setAvailable(int available) {
            this.available = available;
        }
    }

    /**
     * Stays null until showAuthView inflates the stub; that null both makes the inflation happen
     * once and guards the visibility toggle in updateAuthState.
     */
    private ViewGroup authContainer;
    private ViewStub authStub;
    /**
     * Last streaming user id seen; kept across recreation so onAccountChanged can tell an account
     * switch from a plain resume.
     */
    private String userId = null;


    private TextView authButton;

    /**
     * Reacts only to the credential-post action. With no selected account it clears the adapter,
     * then notifies it and shows the auth state on the UI thread. With an account it either starts
     * the Spotify login, when service 1 is unsupported, or just re-evaluates the auth state.
     */
    private BroadcastReceiver credentialReceiver = new BroadcastReceiver() {

        @Override public void onReceive(Context context, Intent intent) {
            if (
                    intent!=null&&!TextUtils.isEmpty(intent.getAction())&&
                            "CredentialService.RESULT_CREDENTIAL_POST".equals(intent.getAction())
                    ) {
                if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                    adapter.clearItems();
                    if (getActivity()!=null) {
                        // The notify and auth update are skipped when the fragment has no
                        // activity, although the items were already cleared above.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                adapter.notifyDataSetChanged();
                                updateAuthState(true);
                            }
                        });
                    }
                } else if (UserAccountManager.hasSelectedAccount(getActivity())){
                    if (!StreamingManager.getInstance().isServiceSupported(1,getActivity())) {
                        SpotifyHelper3.launchLogin(getActivity());
                    } else {
                        updateAuthState(true);
                    }
                }
            }

        }
    };

    @Override protected void bindItem(ItemViewHolder holder, Parcelable item, int position) {
        bindPlaylist(holder, (StreamingPlaylist)item, position);
    }

    /**
     * Once the view exists, triggers the first load through the same path as a manual
     * pull-to-refresh.
     */
    private FragmentLifecycleCallbacks fragmentListener = new FragmentLifecycleCallbacks() {

        @Override public void onCreateViewFragment(Fragment f) {
            super.onCreateViewFragment(f);
            onPullToRefresh();
        }

    };

    @Override protected BaseResponse loadPage() {
        return loadPlaylistsPage();
    }

    /**
     * Registers the lifecycle callbacks before any lifecycle method can run.
     */
    public SpotifyPlaylistsFragment() {
        super.setLifecycleCallbacks(fragmentListener);
    }

    @Override public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring userId here means a recreated fragment does not treat the same account as a
        // new one and reload needlessly.
        if (savedInstanceState!=null) {
            userId = savedInstanceState.getString("user_id");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("CredentialService.RESULT_CREDENTIAL_POST");
        // Registered against the activity here and unregistered in onDestroy, so both calls need
        // the same activity to be attached.
        getActivity().registerReceiver(credentialReceiver, intentFilter);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MXMFragment.Builder().
                withLayout(getLayoutId()).
                withGeneralErrorRes(R.layout.fragment_profile_empty_layout).
                withConnectionError().
                withLoaderVisible(true).
                build(getActivity(), container);
    }

    @Override public void onResume() {
        super.onResume();
        // Each resume re-checks the account first, then starts listening for login changes of
        // service 1; onDestroy removes the listener.
        onAccountChanged();
        StreamingManager.getInstance().addListener(1,loginStateListener);
    }

    @Override public void onSaveInstanceState(final Bundle outState) {
        outState.putString("user_id", userId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public String getActionBarTitle() {
        return getActivity().getString(R.string.sidebar_spotify);
    }

    @Override public void ensureContentView() {
        super.ensureContentView();
        swipeEnabled = true;
        adjustProgressOffset = false;


        authStub = (ViewStub) getContentView().findViewById(R.id.layout_spotify_auth_stub);
        recyclerView.setLongClickable(false);
        FastScrollerHelper.attach(recyclerView).setAdapterListener(null);
        onContentViewReady();
        // With no further pages pending, the loading footer is dropped right away.
        if (!needToContinue) {
            removeLoadingFooter();
        }
        updateDropshadowForScroll(recyclerView);
    }

    @Override protected void onPullToRefresh() {
        super.onPullToRefresh();

        // The footer appears only for an empty list; refreshing a non-empty list keeps the
        // existing rows visible instead.
        if (!hasItems()) {
            addLoadingFooter();
        }
        StreamingManager.getInstance().release(1);
        // Paging restarts at page 1, because loadPlaylistsPage uses and then increments
        // currentPage.
        currentPage = 1;
        refreshPlaylists();
    }

    @Override public void onDestroy() {
        getActivity().unregisterReceiver(credentialReceiver);
        StreamingManager.getInstance().removeListener(1,loginStateListener);
        super.onDestroy();
    }

    private void updateAuthState(boolean refresh) {
        // Offline, it shows the connection error and returns before touching the auth panel,
        // refresh toggle or title.
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
            return;
        }
        boolean authRequired = isAuthRequired(getActivity());
        if (authRequired) {
            // Suppressing the empty state keeps the "no playlists" error from covering the auth
            // panel.
            suppressEmptyState = true;
            showAuthView();
            showContent();
        } else {
            suppressEmptyState = false;
            if (!StreamingManager.getInstance().isLoggedIn(1,getActivity())) {
                    refreshPlaylists();
            }
        }
        // Pull-to-refresh is disabled whenever sign-in is required.
        setRefreshEnabled(!authRequired);

        if (authContainer!=null)
            authContainer.setVisibility(authRequired? View.VISIBLE : View.GONE);

        ToolbarUtils.setTitleRes(getHostActivity(), authRequired ? R.string.fragment_spotify_auth_text_header : R.string.fragment_spotify_tab_my_playlists);
    }

    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 207 with result code 113 is handled. The toast reports linked or
        // unlinked from the current support state of service 1, not from the result intent.
        if (requestCode==207) {
            if (resultCode==113) {

                final boolean active = StreamingManager.getInstance().isServiceSupported(1,getActivity());
                Toast.makeText(getActivity(), getString(active ? R.string.account_linked : R.string.account_unlinked, "Spotify"), Toast.LENGTH_SHORT).show();
                updateAuthState(true);
            }
        }
    }

    @Override protected void onItemClicked(int position) {
        StreamingPlaylist playlist = (StreamingPlaylist) adapter.getItem(position);
        Intent intent = new Intent(getHostActivity(), AlbumDetailActivity.class);
        intent.putExtra("playlist", "streaming");
        intent.putExtra("playlist_string", playlist.getName());
        // The whole playlist is passed as a Parcelable extra, with its name in a separate string
        // extra.
        intent.putExtra("streaming_param", playlist);
        getHostActivity().startActivity(intent);
    }

    private void refreshPlaylists() {
        if (!NetworkUtils.isNetworkConnected(getActivity())) {
            showContent();
            showNoConnectionError();
            return;
        }
        // No loop arises with updateAuthState. It is reached here only when the service is
        // unsupported, so isAuthRequired returns true and updateAuthState takes the auth branch,
        // which never calls refreshPlaylists.
        if (!StreamingManager.getInstance().isServiceSupported(1,getActivity())) {
            updateAuthState(true);
            return;
        }

        // A new queryValue timestamp plus a scroll-listener reset is all this method does to start
        // a reload; the fetch itself happens in loadPlaylistsPage.
        queryValue = System.currentTimeMillis();
        scrollListener.reset();
    }
    public void onAccountChanged() {
        // Skipped while the fragment is not attached, because every check below needs the
        // activity.
        if (isAdded()) {
            final String newUserId = StreamingManager.getInstance().getUserId(1, getActivity());
            if (!isAuthRequired(getActivity())) {
                AnalyticsHelper.trackEvent("playlist_spotify.showed");
            }
            // For example, with stored "a" and new "b" the list is reset and reloaded. With "a"
            // again nothing is reset. With an empty id the list is cleared but nothing is fetched.
            if (TextUtils.isEmpty(newUserId)) {
                    resetList();
            } else if (!TextUtils.equals(newUserId, userId)){
                    resetList();
                    refreshPlaylists();
            }
            // Stored before updateAuthState so later calls compare against the current user.
            userId = newUserId;
            updateAuthState(true);
        }

    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_spotify_music;
    }

    private void onContentViewReady() {
    }

    private void showAuthView() {
        // Inflates the stub once; later calls return at once and leave visibility to
        // updateAuthState.
        if(authContainer != null) return;

        authContainer = (ViewGroup)authStub.inflate();
        authButton = (TextView)authContainer.findViewById(R.id.fragment_spotify_auth_button);
        authButton.setOnClickListener(new AuthClickListener());
        authButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
        if (getHostActivity().isStatusBarTransparent()) {
            ViewGroup authHeader = (ViewGroup) authContainer.findViewById(R.id.fragment_spotify_auth_header);
            // With a transparent status bar, the header's top padding grows by the status bar
            // height so its content sits below the bar.
            authHeader.setPadding(authHeader.getPaddingLeft(), authHeader.getPaddingTop()+ ViewUtils.getStatusBarHeight(getActivity()), authHeader.getPaddingRight(), authHeader.getPaddingBottom());
        }
        if (ViewUtils.isLandscape(getActivity())) {
            authContainer.findViewById(R.id.fragment_spotify_auth_image).setVisibility(View.GONE);
        }

        TextView t;
        t = (TextView) authContainer.findViewById(R.id.fragment_spotify_auth_text_main);
        t.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        t = (TextView) authContainer.findViewById(R.id.fragment_spotify_auth_text_su);
        t.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity()));


        //Create the background so it is rounded
        try {
            DisplayMetrics displayMetrics = ViewUtils.getDisplayMetrics(getActivity());
            // Measuring against the screen size yields a height before layout has run. Half that
            // height becomes every corner radius, which gives a pill shape: a measured 97 px gives
            // radius 48 through integer division, applied to all 8 entries.
            authButton.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
            authButton.getMeasuredWidth();

            float radius = authButton.getMeasuredHeight()/2;
            float[] outerRadii = new float[8];
            for (int i= 0; i < outerRadii.length; i++) {
                outerRadii[i] = radius;
            }

            int green = getResources().getColor(R.color.spotify_green);

            RoundRectShape r = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable d = new ShapeDrawable(r);
            d.getPaint().setColor(green);

            //Create a shape drawable that does not fill
            RoundRectShape r2 = new RoundRectShape(outerRadii, null, null);
            ShapeDrawable d2 = new ShapeDrawable(r2);
            d2.getPaint().setColor(green);
            d2.getPaint().setStyle(Paint.Style.STROKE);
            // Pressed state draws only a 2 dp green outline, while the default state below is
            // filled green.
            d2.getPaint().setStrokeWidth(ViewUtils.dpToPx(2, getActivity()));

            //Add the Drawables to the StateListDrawable
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The pressed state must be added before the wildcard, because a StateListDrawable
            // uses the first state that matches and WILD_CARD matches everything.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, d2);
            stateListDrawable.addState(StateSet.WILD_CARD, d);

            int[][] states = new int[][] {
                    new int[] {android.R.attr.state_pressed},
                    new int[] {-android.R.attr.state_pressed},
            };

            // Text is green when pressed, over the outline only, and white otherwise, over the
            // green fill, so it stays readable in both states.
            int[] colors = new int[] {
                    green,
                    Color.WHITE
            };

            //Add the drawables to the button
            ColorStateList myColorStateList = new ColorStateList(states, colors);
            authButton.setTextColor(myColorStateList);

            ViewUtils.setBackgroundCompat(authButton, stateListDrawable);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }


    }

    public boolean isAuthRequired(Context context) {
        // True when a non-null context has no selected account, or when service 1 is unsupported.
        // With a null context the account part is false and only the service check decides.
        return  (context!=null&&!UserAccountManager.hasSelectedAccount(context))||
                !StreamingManager.getInstance().isServiceSupported(1,context);
    }

    /**
     * Every login state change re-checks the account.
     */
    StreamingControlListener loginStateListener = new StreamingControlListener() {
        @Override public void onLoggedIn() {
            onAccountChanged();
        }

        @Override public void onLoginFailed() {
            onAccountChanged();
        }

        @Override public void onLoggedOut() {
            onAccountChanged();
        }
    };


    protected PlaylistList loadPlaylistsPage() {
        // 1 identifies the Spotify streaming service
        List<StreamingPlaylist> temp = StreamingManager.getInstance().getPlaylists(1,currentPage);
        userId = StreamingManager.getInstance().getUserId(1, getActivity());
        // A null result becomes an empty page, so the response and pendingItems never receive
        // null.
        if (temp==null){
            temp = new ArrayList<StreamingPlaylist>();
        }
        PlaylistList pl = new PlaylistList();
        pl.setList((ArrayList) temp);
        // Status is always 200 and available always -1, whatever the fetch returned.
        pl.setStatusCode(200);
        pl.setAvailable(-1);
        pendingItems.addAll(temp);
        currentPage++;
        queryValue = System.currentTimeMillis();
        return pl;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        Typeface tfRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(inflater.getContext());
        Typeface tfMedium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(inflater.getContext());


        View v = inflater.inflate(R.layout.playlist_list_item_spotify, parent, false);
        PlaylistViewHolder holder;
        holder = new PlaylistViewHolder(v);
        holder.titleView = (TextView) holder.contentView.findViewById(R.id.line1);
        holder.titleView.setTypeface(tfRegular);

        holder.subtitleView = (TextView) holder.contentView.findViewById(R.id.line2);
        holder.subtitleView.setTypeface(tfMedium);

        holder.logoView = (ImageView) holder.contentView.findViewById(R.id.logo);
        holder.iconView = (ImageView) holder.contentView.findViewById(R.id.icon);

        holder.menuButton = (ImageView) holder.contentView.findViewById(R.id.content_menu_img);
        // The context menu is opened through the host activity, which must be an MxmActivity or
        // this cast fails.
        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View view) {
                ((MxmActivity)view.getContext()).openContextMenu(view);
            }
        });
        return holder;
    }

    protected void bindPlaylist(ItemViewHolder holder, StreamingPlaylist playlist, int position) {
        PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;
        // A null playlist returns early and leaves the row showing whatever it was last bound to.
        if (playlist == null) {
            return;
        }
        if (playlistHolder.titleView != null) {
            playlistHolder.titleView.setText(playlist.getName());
        }
        if (playlistHolder.subtitleView !=null) {
            // Picks the plural form from the track count and inserts the count, for example 1
            // selects the singular form and 12 the plural.
            playlistHolder.subtitleView.setText(getActivity().getResources().getQuantityString(R.plurals.Nsongs, playlist.getTrackCount(), playlist.getTrackCount()));
        }

        // The owner id is used directly as a drawable resource id.
        playlistHolder.logoView.setImageResource(playlist.getOwnerId());

        if (getActivity()!=null) {

            if (playlistHolder. iconView != null) {
                synchronized (playlistHolder.iconView) {

                    String coverUrl = playlist
                        .getImageUrl();
                    // Picasso rejects an empty path string but treats null as no image, so an
                    // empty URL is turned into null and the placeholder is shown.
                    if (TextUtils.isEmpty(coverUrl)) coverUrl = null;

                    Picasso.with(getActivity())
                            .load(coverUrl)
                            .error(R.drawable.placeholder_album_thumb)
                            .noFade()
                            .placeholder(R.drawable.placeholder_album_thumb)
                            .fit()
                            .into(playlistHolder.iconView);


                }

            }
        }
    }


    @Override protected String getGeneralErrorSubMessage() {
        return null;
    }

    /**
     * The empty-state message, shown with no sub-message, uses the no-playlist text and icon.
     */
    @Override protected String getGeneralErrorMessage() {
        return getString(R.string.spotify_empty_playlist);
    }

    @Override protected int getGeneralErrorIconRes() {
        return R.drawable.fragment_spotify_no_playlist_placeholder;
    }
}
