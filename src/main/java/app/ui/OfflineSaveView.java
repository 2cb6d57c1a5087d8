/*
 * Shows the save-offline control for a track: an icon laid over a progress loader, inflated from
 * view_save_offline. bindTrack reads the track's lyrics and cache state and either hides the
 * control, shows the save icon, shows a finished check, or plays animateToCheck, which fills the
 * loader and turns the icon into a check. Each constructor inflates the layout and then binds
 * null, so a new view starts hidden.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.landalor.android.model.ModelTrack;

public class OfflineSaveView extends FrameLayout {
	private ImageView icon;
	private ProgressBar loader;

	public OfflineSaveView(Context context) {
		super(context);
		initViews();
	}

	public OfflineSaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public OfflineSaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_save_offline, this, true);
		icon = (ImageView) findViewById(R.id.icon);
		loader = (ProgressBar) findViewById(R.id.loader);
		bindTrack(null);
	}

	public void bindTrack(ModelTrack track) {

		// All five checks must pass: a track, a valid core track, lyrics worth saving, no
		// restricted lyrics and a server lyrics id. Any failure hides the view.
		boolean shouldShow =
				track != null &&
						isTrackValid(track.getTrack()) &&
						!lacksSavableLyrics(track.getLyrics()) &&
						!CrowdMenuHelper.hasRestrictedLyrics(track) &&
						canShowOfflineSave(track);
		if (!shouldShow) {
			setVisibility(GONE);
			return;
		}
		// Not cached and offline lyrics unavailable: the plain save icon at full scale, with no
		// loader.
		if (!LyricsCacheManager.isTrackCached(track) && !InappHelper.canUseOfflineLyrics()) {
			icon.setImageResource(R.drawable.ic_lyrics_save_offline);
			icon.setScaleX(1);
			icon.setScaleY(1);
			loader.setVisibility(GONE);
			setVisibility(VISIBLE);
		} else if (LyricsCacheManager.isTrackCached(track) && track.getLyrics().isOfflineSaved()) {
			icon.setImageResource(R.drawable.ic_check);
			icon.setScaleX(0.6f);
			icon.setScaleY(0.6f);
			icon.setAlpha(1f);
			loader.setAlpha(1f);
			loader.setProgress(loader.getMax());
			loader.setVisibility(VISIBLE);
			setVisibility(VISIBLE);
		} else if (LyricsCacheManager.isTrackCached(track)) {
			animateToCheck(500);
		} else {
			// Not cached yet, but offline lyrics can be used: hidden, as on a freshly bound view.
			setVisibility(GONE);
		}
	}

	/** A track the server knows (successful status, server id). */
	private static boolean isTrackValid(com.landalor.android.model.MXMCoreTrack track) {
		return track != null && track.isValid();
	}

	/** No lyrics to save: none, a failed lookup, an empty body or an instrumental. */
	private static boolean lacksSavableLyrics(com.landalor.android.model.MXMCoreLyrics lyrics) {
		return lyrics == null || lyrics.getStatusCode() == null || !lyrics.getStatusCode().isSuccess()
				|| android.text.TextUtils.isEmpty(lyrics.getBody()) || lyrics.isInstrumental();
	}

	/** Only the server's lyrics (with a lyrics id) can be kept offline. */
	private static boolean canShowOfflineSave(ModelTrack track) {
		return track.getLyrics() != null && track.getLyrics().getLyricsId() > 0;
	}

	/**
	 * Starts all animations after the delay and shows the view at once, so the save icon is
	 * visible while waiting. With a 500 ms delay, the icon fades out by 700 ms, the loader fills
	 * from 0 to max by 1000 ms, and the check fades in by about 1200 ms.
	 */
	public void animateToCheck(long delay) {
		icon.setImageResource(R.drawable.ic_lyrics_save_offline);
		icon.setScaleX(1);
		icon.setScaleY(1);
		ViewPropertyAnimator iconAnimator = icon.animate();
		iconAnimator.alpha(0);
		iconAnimator.setStartDelay(delay);
		iconAnimator.setDuration(200);
		iconAnimator.start();

		// The loader starts transparent and fades to 0.8 as it fills; it reaches full alpha only
		// at the end.
		loader.setAlpha(0f);
		ViewPropertyAnimator loaderAnimator = loader.animate();
		loaderAnimator.alpha(0.8f);
		loaderAnimator.setDuration(100);
		loaderAnimator.setStartDelay(delay);
		loaderAnimator.start();

		ObjectAnimator progressAnimator = ObjectAnimator.ofInt(loader, "progress", 0, loader.getMax());
		progressAnimator.setStartDelay(delay);
		progressAnimator.setDuration(500);
		progressAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				loader.animate().alpha(1f).setDuration(200).setStartDelay(0).start();
				// The check replaces the save icon while the icon is transparent, drawn at 0.6
				// scale as in the bound cached state.
				icon.setImageResource(R.drawable.ic_check);
				icon.setScaleX(0.6f);
				icon.setScaleY(0.6f);
				icon.animate().alpha(1f).setDuration(200).setStartDelay(0).start();
			}

		});
		progressAnimator.start();
		setVisibility(VISIBLE);
	}
}
