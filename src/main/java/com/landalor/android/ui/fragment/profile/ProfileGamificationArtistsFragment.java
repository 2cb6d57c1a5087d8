/*
 * Shows a grid of artists with the crowd user's leaderboard position for each. onCreate reads the
 * user from the arguments, and createViewModel then passes it to the view model factory, so the
 * arguments must be read first. Each cell shows a circular image, the name and a "#position"
 * label, and dims an overlay while touched. A tap opens ArtistLeaderboardFragment for that artist.
 */
package com.landalor.android.ui.fragment.profile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.artist.ArtistsFragment;
import com.landalor.android.viewmodel.ProfileGamificationArtistsViewModel;
import com.squareup.picasso.Picasso;

import app.ui.R;
import app.ui.ArtistsSource;
import app.ui.CircleTransformOptions;
import app.ui.ColorUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewModelLookup;

public class ProfileGamificationArtistsFragment extends ArtistsFragment {
	private MXMCrowdUser crowdUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments crowdUser stays null, and that null is what reaches the factory.
		if (getArguments() != null)
			crowdUser = getArguments().getParcelable("extra_crowd_user");
	}

	@Override
	public ArtistsSource createViewModel() {
		// The factory carries the application and crowdUser into
		// ProfileGamificationArtistsViewModel.
		ProfileGamificationArtistsViewModel.Factory factory = new ProfileGamificationArtistsViewModel.Factory(getActivity().getApplication(), crowdUser);
		return ViewModelLookup.of(this, factory).get(ProfileGamificationArtistsViewModel.class);
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.profile_gamification_artist_leaderboards);
	}

	@Override
	public OnArtistClickListener getArtistClickListener() {
		return new OnArtistClickListener() {
			@Override
			public void onArtistClick(Context context, MXMCoreArtist artist) {
				final Bundle args = new Bundle();
				args.putParcelable("MXMCoreArtist.PARAM_NAME_OBJECT", artist);
				args.putString("KEY_SOURCE", "artists_leaderboard_list");
				// True when no user was given or the profile is another user's. Only the user's
				// own profile passes false.
				args.putBoolean("KEY_TIP_SHOWED", crowdUser == null || !crowdUser.isMine());
				getHostActivity().switchContent(ArtistLeaderboardFragment.class, args);
			}
		};
	}

	@Override
	public boolean hasHeader() {
		// Reports no header, though createHeaderHolder can still build one.
		return false;
	}

	@Override
	public ArtistsFragment.HeaderViewHolder createHeaderHolder(ViewGroup parent) {
		return new ArtistHeaderViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.fragment_profile_gamification_artists_grid_header, parent, false));
	}

	@Override
	public ArtistsFragment.ArtistViewHolder createArtistHolder(ViewGroup parent) {
		// Inflated with attachToRoot false, since the RecyclerView attaches the row itself.
		return new GamificationArtistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_artists_grid_item, parent, false));
	}

	class GamificationArtistViewHolder extends ArtistsFragment.ArtistViewHolder {
		FrameLayout container;
		ImageView artistImage;
		TextView nameText;
		TextView positionText;

		public GamificationArtistViewHolder(View itemView) {
			super(itemView);
			// Assumes the item layout's root is a FrameLayout.
			container = (FrameLayout) itemView;
			artistImage = (ImageView) itemView.findViewById(R.id.artist_image);
			nameText = (TextView) itemView.findViewById(R.id.artist_name);
			positionText = (TextView) itemView.findViewById(R.id.profile_gamification_artist_user_position);
			Drawable placeholder = ColorUtils.getDrawable(itemView.getContext(), R.drawable.placeholder_artist);
			artistImage.setImageDrawable(placeholder);
		}

		@Override
		public void bind(MXMCoreArtist item) {
			super.bind(item);
			nameText.setText(item.getName());
			// Position 3, for example, is shown as "#3".
			positionText.setText("#" + String.valueOf(item.getPosition()));
			// Uses the smallest format of the first image. With no images the URL is null, and
			// Picasso then shows the placeholder.
			String imageUrl = item.getImages() != null && item.getImages().size() > 0 ? item.getImages().get(0).getSmallestFormat().getUrl() : null;
			Picasso.with(artistImage.getContext())
					.load(imageUrl)
					.placeholder(R.drawable.placeholder_artist)
					.error(R.drawable.placeholder_artist)
					.fit()
					.centerCrop()
					.transform(new CircleTransformOptions().setCircle(true).build())
					.into(artistImage);
			// The overlay alpha is 0.1 during down and move events and 0.4 for every other action.
			// Returning false lets the normal click handling continue.
			itemView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean enabled = event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE;
					itemView.findViewById(R.id.circle_shape).setAlpha(enabled ? .1f : 0.4f);
					return false;
				}
			});
		}
	}

	class ArtistHeaderViewHolder extends ArtistsFragment.HeaderViewHolder {
		TextView headerText;

		private ArtistHeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.profile_gamification_artist_header_text);
			TypefaceHelper.applyTypefaceWithBold(headerText, TypefaceHelper.FontAsset.ROBOTO_REGULAR, true);
		}
	}
}
