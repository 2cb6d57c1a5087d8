/*
 * Shows one answer choice as a tappable button with a label and an optional remote image, and
 * toggles it between outlined and filled styles on tap. The constructor inflates the layout and
 * applies the first style through setPressed. Each click flips the selected field, restyles
 * through setPressed, and then reports the new state to the OnQuestionClickListener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.actions.MXMTrackActionType;
import com.squareup.picasso.Picasso;

public class LyricsQuestionView extends LinearLayout implements View.OnClickListener {
	/**
	 * When null, clicks are ignored entirely and the selected state never changes.
	 */
	private OnQuestionClickListener listener;
	private String answerKey;
	/**
	 * Set by the constructor and afterwards flipped only by onClick; setPressed picks the style
	 * from this field.
	 */
	private boolean selected = false;
	private MXMTrackActionType actionType;
	private View contentView;
	private TrackActionsManager.DisplayLocation layoutStyle;
	private TextView answerView;

	public LyricsQuestionView(Context context, OnQuestionClickListener listener, String answerKey, MXMTrackActionType actionType, TrackActionsManager.DisplayLocation layoutStyle) {
		// Views built through this constructor always start unselected.
		this(context, listener, answerKey, actionType, layoutStyle, false);
	}

	private LyricsQuestionView(Context context, OnQuestionClickListener listener, String answerKey, MXMTrackActionType actionType, TrackActionsManager.DisplayLocation layoutStyle, boolean selected) {
		super(context);
		this.listener = listener;
		this.answerKey = answerKey;
		this.actionType = actionType;
		this.selected = selected;
		this.layoutStyle = layoutStyle;

		initLayout(context);
	}

	private void initLayout(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int resId;
		switch (layoutStyle) {
			case FLOATING_FOOTER_VIEW: {
				resId = R.layout.lyrics_questions_item_floating_layout;
				break;
			}
			default: {
				resId = R.layout.lyrics_questions_item_app_layout;
			}
		}
		// With attachToRoot true, inflate returns the root, so contentView is this view itself and
		// the background and click listener set later land on it.
		contentView = inflater.inflate(resId, this, true);

		answerView = (TextView) contentView.findViewById(R.id.ai_answer_tv);
		answerView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(context));
		String name = actionType.getText();
		if (name != null) {
			answerView.setText(StringHelper.capitalize(name));
		}
		// Applies the initial outlined style before any click.
		setPressed(selected);
		final ImageView imageView = (ImageView) contentView.findViewById(R.id.ai_answer_iv);
		com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onError() {
				// Hides the image after a failed load and also when there is no URL, so the label
				// stands alone.
				imageView.setVisibility(GONE);
			}
		};
		if (actionType.getImageUrl() != null && !actionType.getImageUrl().isEmpty()) {
			Picasso.with(context)
				.load(actionType.getImageUrl())
				.error(R.drawable.track_actions_placeholder_icon)
				.fit()
				.into(imageView, callback);

		} else {
			// Reuses the error path so a null or empty URL hides the image the same way a failed
			// load does.
			callback.onError();
		}
		contentView.setOnClickListener(this);
	}

	@Override
	public void setPressed(boolean pressed) {
		if (isSelected()) {
			setSelected(false);
			setPressed(true);
			return;
		}
		super.setPressed(pressed);
		int color;
		// The colour string must be in a form Color.parseColor accepts, such as #RRGGBB, or it
		// throws IllegalArgumentException; null or empty falls back to white.
		if (actionType.getColor() != null && !actionType.getColor().isEmpty()) {
			color = Color.parseColor(actionType.getColor());
		} else {
			color = ColorUtils.getColorCompat(getContext(), R.color.white);
		}
		// Unselected is outlined in the action colour with white text. Selected is filled with that
		// colour with blue text.
		if (!selected) {
			// The style follows the selected field rather than the pressed argument, so
			// setPressed(false) on a selected view still draws it filled.
			ViewUtils.setBackgroundCompat(contentView, new RoundedButtonDrawable.Builder(getContext())
				.setNormalStrokeColor(color)
				.setPressedColor(color)
									.build());
			answerView.setTextColor(ColorUtils.getColorCompat(getContext(), R.color.white));
		} else {
			ViewUtils.setBackgroundCompat(contentView, new RoundedButtonDrawable.Builder(getContext())
				.setPressedColor(color)
									.build());
			answerView.setTextColor(ColorUtils.getColorCompat(getContext(), R.color.light_blue_1C9DB8));
		}
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// The state flips before restyling and before the listener runs, so the listener
			// receives the new value and the view already shows it.
			selected = !selected;
			setPressed(selected);
			listener.onQuestionSelected(this, selected);
		}
	}

	public String getAnswerKey() {
		return answerKey;
	}

	public interface OnQuestionClickListener {

		void onQuestionSelected(LyricsQuestionView view, boolean selected);
	}
}
