/*
 * Drives an audio-effects screen with one vertical bar per equalizer band, two knobs for
 * bass-boost and virtualizer strength, an action-bar switch that turns effects on or off, and
 * preset pick, save and delete dialogs. onCreate probes the shared AudioEffectManager and retries
 * its init or shows an error dialog. ensureContentView fetches the three effect controls through
 * initManager and wires the views. onActivityCreated then calls bindValues, which builds the band
 * holders and copies current levels into the views. Listener classes send user input back to the
 * controls and the manager, and clearContentView drops the holders and controls so the next view
 * rebuilds them.
 */
package com.landalor.android.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.Locale;

import app.ui.ActionBarCompat;
import app.ui.R;
import app.ui.AudioEffectManager;
import app.ui.DialogBuilder;
import app.ui.AppLogger;
import app.ui.EqualizerVisualizer;
import app.ui.InappHelper;
import app.ui.KnobView;
import app.ui.StringHelper;
import android.support.v7.widget.SwitchCompat;
import app.ui.TypefaceHelper;
import app.ui.VerticalSeekBar;
import app.ui.ViewUtils;

/**
 * Suppresses lint's newer-API warnings for the whole class.
 */
@SuppressLint("NewApi")
public class EqualizerFragment extends MXMFragment {

	/**
	 * LOG TAG caller identification
	 */
	public static String getTAG() {
		// Passing null yields the bare fully qualified class name.
		return getTAG(null);
	}

	/**
	 * LOG TAG caller identification
	 * 
	 * @param tag
	 *            - to attach
	 */
	public static String getTAG(String tag) {
		// A non-null tag is appended with no separator, so getTAG("X") gives the class name
		// immediately followed by "X".
		return tag != null ? (EqualizerFragment.class.getName() + tag) : (EqualizerFragment.class
				.getName());
	}

	/**
	 * Nulled in ensureContentView on small screens, so every use is guarded by a null check.
	 */
	protected EqualizerVisualizer visualizer;
	protected ViewGroup visualizerLayout;
	/**
	 * Guards restartActivity so repeated failing callbacks relaunch the activity at most once;
	 * onCreate resets it.
	 */
	protected boolean restarted;
	protected SwitchCompat enableToggle;
	/**
	 * Holds one holder per band, with the array index equal to the band number stored as the bar's
	 * tag. It is null before initSeekBars and after clearContentView.
	 */
	protected BandHolder[] seekBarHolders;
	protected KnobView bassBoostKnob;
	protected KnobView threeDKnob;
	protected TextView maxValueText;
	protected TextView defaultValueText;
	protected TextView minValueText;
	protected ImageView addRemovePresetIcon;
	protected TextView presetText;
	protected LinearLayout bandsLayout;
	protected TextView threeDText;
	protected TextView bassBoostText;
	/**
	 * Inflated once on the first save dialog and reused for later ones together with
	 * presetNameEdit.
	 */
	protected ViewGroup presetDialogView;
	protected EditText presetNameEdit;
	protected AudioEffectManager audioManager;
	protected AudioEffectManager.EqualizerControl equalizerControl;
	protected AudioEffectManager.BassBoostController bassBoostControl;
	protected AudioEffectManager.VirtualizerController virtualizerControl;
	/**
	 * Set when the effect controls or the band range cannot be read; bindValues then skips all
	 * binding.
	 */
	protected boolean initFailed = false;
	/**
	 * Kept so at most one error dialog is created across onCreate and ensureContentView, and so
	 * onDestroy can dismiss it.
	 */
	protected Dialog initErrorDialog;

	/**
	 * Last created save-preset dialog, read by the focus listener to reach its window.
	 */
	private DialogBuilder presetDialog = null;
	/**
	 * Positions of the lower and upper bound in the two-element array returned by
	 * getBandLevelRange.
	 */
	private static short MIN_INDEX = 0;
	private static short MAX_INDEX = 1;

	/**
	 * Forces the soft keyboard visible for the save dialog's window when the name field gains
	 * focus. Before the first dialog exists it does nothing.
	 */
	private View.OnFocusChangeListener presetNameFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (presetDialog != null) {
					presetDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initFailed = false;
		restarted = false;
		// This local shadows the field, so the field stays unset here and is only assigned in
		// ensureContentView.
		AudioEffectManager audioManager = AudioEffectManager
				.getInstance(getActivity().getApplicationContext());

		try {
			// The result is discarded; the call only serves as a health check that the equalizer
			// answers.
			audioManager.getEqualizer().getBandLevelRange();
		} catch (IllegalArgumentException e) {
			try {
				AppLogger.info(getTAG(),
						"manager.reInit from IllegalArgumentException");
				audioManager.init(getActivity().getApplicationContext());
			} catch (Exception e1) {
				/**
				 * We try to call init and to get a new instance of
				 * AudioEffectManager If we can't init, we receive an exception
				 * and we show a useful to the user, showing a way to resolve
				 * this issue
				 */
				initErrorDialog = AudioEffectManager
						.showInitErrorDialog(getActivity());
			}
		} catch (UnsupportedOperationException e) {
			try {
				AppLogger.info(getTAG(),
						"manager.reInit from UnsupportedOperationException");
				audioManager.init(getActivity().getApplicationContext());
			} catch (Exception e1) {
				/**
				 * We try to call init and to get a new instance of
				 * AudioEffectManager If we can't init, we receive an exception
				 * and we show a useful to the user, showing a way to resolve
				 * this issue
				 */
				initErrorDialog = AudioEffectManager
						.showInitErrorDialog(getActivity());
			}
		} catch (AudioEffectManager.EqualizerInitException e) {
			/**
			 * We try to call init and to get a new instance of
			 * AudioEffectManager If we can't init, we receive an exception and
			 * we show a useful dialog to the user, showing a way to resolve
			 * this issue
			 */
			initErrorDialog = AudioEffectManager
					.showInitErrorDialog(getActivity());
		} catch (AudioEffectManager.NotInitializedException e) {
			/**
			 * We try to call init and to get a new instance of
			 * AudioEffectManager If we can't init, we receive an exception and
			 * we show a useful dialog to the user, showing a way to resolve
			 * this issue
			 */
			initErrorDialog = AudioEffectManager
					.showInitErrorDialog(getActivity());
		} catch (IllegalStateException e) {
			// Equalizer seems to be in a bad state. We try to init it again
			try {
				AppLogger.info(getTAG(),
						"manager.reInit from IllegalStateException");
				audioManager.init(getActivity().getApplicationContext());
			} catch (Exception e1) {
				/**
				 * We try to call init and to get a new instance of
				 * AudioEffectManager If we can't init, we receive an exception
				 * and we show a useful to the user, showing a way to resolve
				 * this issue
				 */
				initErrorDialog = AudioEffectManager
						.showInitErrorDialog(getActivity());
			}

		} catch (Exception e) {
			// Any other failure is only printed: no dialog is shown and initFailed is left false.
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout; all view lookups happen later in ensureContentView.
		return new MXMFragment.Builder().withLayout(
				R.layout.fragment_equalizer).build(
				getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();
		audioManager = AudioEffectManager.getInstance(getActivity());

		// Check if the API supports all needed effect
		try {
			// Must run before the range read further down, which uses equalizerControl.
			initManager();
		} catch (Exception e) {
			initFailed = true;
			/**
			 * We try to call init and to get a new instance of
			 * AudioEffectManager If we can't init, we receive an exception and
			 * we show a useful to the user, showing a way to resolve this issue
			 */
			if (initErrorDialog == null) {
				initErrorDialog = AudioEffectManager.showInitErrorDialog(getActivity());
			}
		}

		visualizerLayout = (ViewGroup) getContentView().findViewById(
				R.id.fragment_equalizer_visualizer_layout);
		visualizer = (EqualizerVisualizer) getContentView().findViewById(
				R.id.fragment_equalizer_visualizer);
		// On large screens a visualizer hidden by the layout is shown. On other screens its views
		// are removed and the field is nulled, so later setEqualizer calls are skipped.
		if (visualizerLayout != null
				&& visualizerLayout.getVisibility() == View.GONE) {

			if (ViewUtils.isLargeScreen(getActivity())) {
				visualizerLayout.setVisibility(View.VISIBLE);
			} else {
				visualizerLayout.removeAllViews();
				visualizer = null;
			}

		}
		bandsLayout = (LinearLayout) getContentView().findViewById(
				R.id.fragment_equalizer_bands_layout);

		Typeface roboto = TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity());

		// ActionBarCompat controls
		PresetClickListener clickListener = new PresetClickListener();

		// Wrapping the activity in a themed context makes the switch take the MXMSwitchTheme
		// style.
		Context context = new ContextThemeWrapper(getActivity(),
				R.style.MXMSwitchTheme);
		enableToggle = new SwitchCompat(context);
		// Starts from the manager's flag; updateToggle later overrides it with the equalizer's own
		// enabled state.
		enableToggle.setChecked(audioManager.isEnabled());
		enableToggle.setOnCheckedChangeListener(new BypassCheckListener());
		// The toggle, the preset controls, the knobs and the band bars react only when
		// InappHelper.isEqualizerAvailable returns true.
		enableToggle.setEnabled(InappHelper
				.isEqualizerAvailable(getActivity()));
		ActionBarCompat.ActionBarCompatLayoutParams params = new ActionBarCompat.ActionBarCompatLayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
						| Gravity.RIGHT);
		// Adds 10dp, converted to pixels, on the left and right of the switch.
		params.setMargins((int) ViewUtils.dpToPx(10, getActivity()), 0,
				(int) ViewUtils.dpToPx(10, getActivity()), 0);
		// The switch becomes the action bar's custom view; setDisplayShowCustomEnabled is what
		// makes it visible.
		getHostActivity().getSupportActionBar().setCustomView(enableToggle,
				params);
		getHostActivity().getSupportActionBar().setDisplayShowCustomEnabled(
				true);
		getHostActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		presetText = (TextView) getContentView().findViewById(
				R.id.fragment_equalizer_preset_spinner);
		presetText.setOnClickListener(clickListener);
		presetText.setEnabled(InappHelper
				.isEqualizerAvailable(getActivity()));

		// Add and remove icon
		addRemovePresetIcon = (ImageView) getContentView().findViewById(
				R.id.fragment_equalizer_add_remove_preset);
		addRemovePresetIcon.setOnClickListener(clickListener);
		addRemovePresetIcon.setEnabled(InappHelper
				.isEqualizerAvailable(getActivity()));

		KnobListener knobListener = new KnobListener();
		bassBoostKnob = (KnobView) getContentView().findViewById(
				R.id.fragment_equalizer_bass_boost_knob);
		bassBoostKnob.setKnobListener(knobListener);
		// Limits rotation to the arc between 322 and 38 degrees relative to the bottom edge. Steps
		// are on, split into 18 positions.
		bassBoostKnob.setRotationBoundsInDegrees(KnobView.Edge.BOTTOM, 322, 38);
		bassBoostKnob.setVibrationEnable(true);
		bassBoostKnob
				.setBackgroundLayer(R.drawable.eq_knob_base);
		bassBoostKnob.setBackLayer(R.drawable.eq_knob_ledon);
		bassBoostKnob.setRotationByStepsEnable(true);
		bassBoostKnob.setNRotationaSteps(18);
		bassBoostKnob.setEnabled(InappHelper
				.isEqualizerAvailable(getActivity()));
		bassBoostText = (TextView) getContentView().findViewById(
				R.id.fragment_equalizer_bass_boost_text);
		bassBoostText.setTypeface(roboto);
		threeDKnob = (KnobView) getContentView().findViewById(
				R.id.fragment_equalizer_3d_knob);
		threeDKnob.setKnobListener(knobListener);
		threeDKnob.setRotationBoundsInDegrees(KnobView.Edge.BOTTOM, 322, 38);
		threeDKnob.setVibrationEnable(true);
		threeDKnob.setBackgroundLayer(R.drawable.eq_knob_base);
		threeDKnob.setBackLayer(R.drawable.eq_knob_ledon);
		threeDKnob.setRotationByStepsEnable(true);
		threeDKnob.setNRotationaSteps(18);
		threeDKnob.setVibrationEnable(true);
		threeDKnob.setEnabled(InappHelper
				.isEqualizerAvailable(getActivity()));
		threeDText = (TextView) getContentView().findViewById(
				R.id.fragment_equalizer_3d_text);
		threeDText.setTypeface(roboto);

		ViewGroup bandsHolder = (ViewGroup) getContentView().findViewById(
				R.id.fragment_equalizer_bands_value);
		maxValueText = (TextView) bandsHolder
				.findViewById(R.id.fragment_equalizer_bands_max_value);
		maxValueText.setTypeface(roboto);
		defaultValueText = (TextView) bandsHolder
				.findViewById(R.id.fragment_equalizer_bands_default_value);
		defaultValueText.setTypeface(roboto);
		minValueText = (TextView) bandsHolder
				.findViewById(R.id.fragment_equalizer_bands_min_value);
		minValueText.setTypeface(roboto);
		try {
			// Bounds are divided by 100 and truncated toward zero. For a range of {-1550, 1500},
			// max shows 15, min shows -15 from -15.5, and default shows (-1550+1500)/200 = -0.25,
			// truncated to 0.
			short[] levelRange = equalizerControl.getBandLevelRange();
			maxValueText.setText((int) (levelRange[MAX_INDEX] / 100.0) + "");
			defaultValueText.setText((int) ((levelRange[MIN_INDEX] + levelRange[MAX_INDEX])
					/ 200.0) + "");
			minValueText.setText((int) (levelRange[MIN_INDEX] / 100.0) + "");
		} catch (Exception e) {
			// This also catches the case where initManager failed and equalizerControl is still
			// null.
			AppLogger.errorWithThrowable(getTAG(),
					"ViewHolder create equalizer.getBandLevelRange Exception",
					e);
			initFailed = true;
			/**
			 * We try to call init and to get a new instance of
			 * AudioEffectManager If we can't init, we receive an exception and
			 * we show a useful to the user, showing a way to resolve this issue
			 */
			if (initErrorDialog == null) {
				initErrorDialog = AudioEffectManager.showInitErrorDialog(getActivity());
			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Binding waits until the activity exists because it uses getActivity and the views set up
		// in ensureContentView.
		bindValues();
	}

	@Override
	public void clearContentView() {
		// Releasing each holder detaches its bar listener. Nulling the array lets the next
		// initSeekBars rebuild it instead of returning early.
		if (seekBarHolders != null) {
			for (int i = 0; i < seekBarHolders.length; i++) {
				if (seekBarHolders[i] != null) {
					seekBarHolders[i].release();
					seekBarHolders[i] = null;
				}
			}
			seekBarHolders = null;
		}
		if (presetText != null) {
			presetText.setTag(null);
			presetText.setOnClickListener(null);
		}
		// Controls are dropped so that the next ensureContentView fetches fresh instances through
		// initManager.
		audioManager = null;
		equalizerControl = null;
		bassBoostControl = null;
		virtualizerControl = null;
		super.clearContentView();
	}

	@Override
	public void onDestroy() {
		// A dismiss failure of any kind, Error included, is swallowed so that super.onDestroy
		// still runs.
		try {
			if (initErrorDialog != null) {
				initErrorDialog.dismiss();
			}
		} catch (Exception e) {
		} catch (Error e) {
		}
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////
	// Bind values - start
	// ////////////////////////////////////////////////////////////

	/**
	 * Update current preset fields
	 */
	public void bindValues() {
		// With failed init, the content is shown without any control being bound to an effect.
		if (initFailed) {
			showContent();
			return;
		}
		updatePresetText();
		try {
			// Any failure while building the bars finishes the host activity, and showContent is
			// never reached.
			initSeekBars();
		} catch (IllegalStateException e) {
			AppLogger.errorWithThrowable(getTAG(), "bindValues initSeekBars Exception", e);
			getActivity().finish();

			return;
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), "bindValues initSeekBars Exception", e);
			getActivity().finish();
			return;
		}
		// Init equalizer when first open
		if (AudioEffectManager.getInstance(getActivity()).isSupported() == true) {
			updateToggle();
			updateSeekBars();
			if (visualizer != null) {
				visualizer.setEqualizer(equalizerControl);
			}
		}

		showContent();
	}

	// ////////////////////////////////////////////////////////////
	// Bind values - end
	// ////////////////////////////////////////////////////////////

	/**
	 * SeekBars initialization
	 * 
	 * @throws IllegalStateException
	 */
	private void initSeekBars() throws IllegalStateException {
		// Runs once per view lifetime. Holders that already exist, or a missing equalizer control,
		// leave the layout untouched.
		if ((seekBarHolders != null) || (equalizerControl == null)) {
			return;
		}

		BandSeekListener bandSeekListener = new BandSeekListener();
		// Each holder inflates its own bar and appends it to bandsLayout, so bars appear in band
		// order.
		seekBarHolders = new BandHolder[equalizerControl.getNumberOfBands()];
		for (short bandIndex = 0; bandIndex < seekBarHolders.length; ++bandIndex) {
			seekBarHolders[bandIndex] = new BandHolder(getActivity(),
					equalizerControl, bandsLayout, bandIndex, bandSeekListener);
		}
		// The knobs' ranges come from each effect's maximum strength, and updateSeekBars later
		// sets their positions.
		bassBoostKnob.setMax(bassBoostControl.getMaxStrength());
		threeDKnob.setMax(virtualizerControl.getMaxStrength());
	}

	// ////////////////////////////////////////////////////////////
	// Private methods - start
	// ////////////////////////////////////////////////////////////
	/**
	 * Update toggle switch state
	 */
	private void updateToggle() {

		if (equalizerControl == null) {
			return;
		}
		// If this changes the checked state, the switch also calls BypassCheckListener, which
		// writes the enabled flag back to the manager.
		enableToggle.setChecked(equalizerControl.getEnabled());
	}

	/**
	 * Update add/remove preset icon state
	 */
	private void updateAddRemoveIcon() {
		if (addRemovePresetIcon == null) {
			return;
		}
		// The selected state marks the current preset as a user preset. PresetClickListener reads
		// it to choose between the delete and save dialogs.
		addRemovePresetIcon.setSelected(audioManager.isUserPreset(audioManager
				.getCurrentPreset()));
	}

	/**
	 * Update text on drop down (spinner)
	 */
	private void updatePresetText() {
		if (audioManager == null || presetText == null) {
			return;
		}
		String userCurrentPreset = audioManager.getCurrentPreset();
		// "Manual" is the internal preset name and is shown as the localized label;
		// PresetDialogListener maps the label back.
		if (userCurrentPreset.equals("Manual")) {
			userCurrentPreset = getActivity().getString(
					R.string.fragment_equalizer_manual);
		}
		presetText.setText(userCurrentPreset.toUpperCase(Locale.getDefault()));
		updateAddRemoveIcon();
	}

	/**
	 * Updates the seekBarsLayout in current state
	 */
	private void updateSeekBars() {
		if (equalizerControl == null) {
			return;
		}
		// Each holder re-reads its band level, and both knobs are then set from the current effect
		// strengths.
		for (short i = 0; i < seekBarHolders.length; i++) {
			seekBarHolders[i].refresh(equalizerControl);
		}
		// Refresh bass boost knob
		bassBoostKnob.setProgress(bassBoostControl.getStrength());

		// Refresh threeD knob
		threeDKnob.setProgress(virtualizerControl.getStrength());
	}

	/**
	 * Initializes the manager
	 * 
	 * @throws AudioEffectManager.EqualizerInitException
	 * @throws AudioEffectManager.NotInitializedException
	 */
	public void initManager() throws AudioEffectManager.EqualizerInitException,
			AudioEffectManager.NotInitializedException {
		// The three controls are fetched in order, and the declared init exceptions propagate to
		// the caller.
		if (audioManager == null) {
			audioManager = AudioEffectManager.getInstance(getActivity());
		}
		equalizerControl = audioManager.getEqualizer();
		bassBoostControl = audioManager.getBassBoost();
		virtualizerControl = audioManager.getVirtualizer();
	}

	/**
	 * Simply restarts the activity hosting the fragment
	 */
	protected void restartActivity() {
		if (restarted) {
			return;
		}
		// Relaunches the same intent with animations suppressed on both finish and start, so the
		// restart is not animated.
		Intent startIntent = getActivity().getIntent();
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().finish();
		getActivity().overridePendingTransition(0, 0);
		getActivity().startActivity(startIntent);
		getActivity().overridePendingTransition(0, 0);
		restarted = true;
	}

	/**
	 * Wraps one band's bar. Progress runs from 0 to max-min and maps to a level by adding min.
	 * With a range of {-1500, 1500} the bar max is 3000, progress 1500 is level 0, and level -300
	 * is progress 1200.
	 */
	static class BandHolder {

		ViewGroup view;
		short band;
		VerticalSeekBar seekBar;
		short[] levelRange;

		public BandHolder(Activity activity, AudioEffectManager.EqualizerControl equalizer,
				LinearLayout container, short band, SeekBar.OnSeekBarChangeListener seekListener)
				throws IllegalStateException {
			super();
			view = (ViewGroup) activity.getLayoutInflater().inflate(
					R.layout.fragment_equalizer_progress, null);
			this.band = band;
			levelRange = equalizer.getBandLevelRange();
			final short min = levelRange[MIN_INDEX];
			final short max = levelRange[MAX_INDEX];
			seekBar = (VerticalSeekBar) this.view
					.findViewById(R.id.fragment_equalizer_band_seek);
			seekBar.setOnSeekBarChangeListener(seekListener);
			seekBar.setVibrationEnable(true);
			// The band is autoboxed to a Short, which BandSeekListener unboxes to index
			// seekBarHolders.
			seekBar.setTag(band);
			seekBar.setMax((int) max - min);
			seekBar.setEnabled(InappHelper.isEqualizerAvailable(activity));
			// Zero width plus weight 3 lets all band bars share the row width equally.
			LinearLayout.LayoutParams seekBarParams = new LinearLayout.LayoutParams(
					0, ViewGroup.LayoutParams.MATCH_PARENT);
			seekBarParams.weight = 3.0f;
			seekBarParams.bottomMargin = activity
					.getResources()
					.getDimensionPixelSize(
							R.dimen.vertical_seekbar_bottom_margin);
			container.addView(view, seekBarParams);
		}

		public void applyLevel(AudioEffectManager.EqualizerControl equalizer,
				AudioEffectManager manager) {
			if (equalizer == null) {
				return;
			}
			final short min = levelRange[MIN_INDEX];
			// Adds min back to turn the bar's zero-based progress into a band level.
			equalizer.setBandLevel(band, (short) (seekBar.getProgress() + min));
		}

		public void refresh(AudioEffectManager.EqualizerControl equalizer) {
			if (equalizer == null) {
				return;
			}
			final short min = levelRange[MIN_INDEX];
			// This is the inverse of applyLevel: the level minus min gives the progress.
			int level = ((int) equalizer.getBandLevel(band) - min);

			seekBar.setProgress(level);
			view.invalidate();
		}

		public void release() {
			if (seekBar != null) {
				// Detaching the listener stops a released bar from calling back into the fragment.
				seekBar.setOnSeekBarChangeListener(null);
				seekBar = null;
			}
		}

	}

	/**
	 * Maps each band bar's changes back to its equalizer band through the bar's tag.
	 */
	class BandSeekListener implements SeekBar.OnSeekBarChangeListener {

		private BandSeekListener() {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// It fires for every progress change, including those from refresh, since fromUser is
			// not checked. Each one writes the level straight to the equalizer.
			if (seekBar.getId() == R.id.fragment_equalizer_band_seek) {
				try {
					short bandIndex = (Short) seekBar.getTag();
					seekBarHolders[bandIndex].applyLevel(equalizerControl,
							audioManager);
					if (visualizer != null) {
						visualizer.setEqualizer(equalizerControl);
					}
				} catch (RuntimeException e) {
					// Any runtime failure while applying the level restarts the activity, at most
					// once.
					restartActivity();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// On release the level is applied and saved into the current preset, the text and icon
			// are refreshed, and the effects are enabled.
			if (seekBar.getId() == R.id.fragment_equalizer_band_seek) {
				try {
					short bandIndex = (Short) seekBar.getTag();
					seekBarHolders[bandIndex].applyLevel(equalizerControl,
							audioManager);

					// Save theses changes to preset
					audioManager.savePreset(audioManager.getCurrentPreset());
					if (visualizer != null) {
						visualizer.setEqualizer(equalizerControl);
					}

					// Update spinner text and child
					updatePresetText();

					// Equalizers are enabled when at least one band is
					// moved. Update
					// enable toggle accordingly
					audioManager.setEnabled(true);
					// Runs after setEnabled(true), so the switch shows checked. If its state
					// flips, the switch's listener enables the effects again and calls restore.
					updateToggle();
				} catch (RuntimeException e) {
					restartActivity();
				} catch (AudioEffectManager.NotInitializedException e) {
					getActivity().finish();
				} catch (AudioEffectManager.EqualizerInitException e) {
					getActivity().finish();
				}
			}
		}

	}

	/**
	 * Strength is only written when the finger lifts; progress changes during a drag are ignored.
	 */
	class KnobListener implements KnobView.KnobListener {

		private KnobListener() {
		}

		@Override
		public void onStartTrackingTouch(KnobView knob) {
		}

		@Override
		public void onStopTrackingTouch(KnobView knob) {

			int knobId = knob.getId();
			if (knobId == R.id.fragment_equalizer_3d_knob) {
				// Knob progress is narrowed to short, which holds because the knob max comes from
				// getMaxStrength.
				virtualizerControl.setStrength((short) knob.getProgress());
			} else if (knobId == R.id.fragment_equalizer_bass_boost_knob) {
				bassBoostControl.setStrength((short) knob.getProgress());
			}
		}

		@Override
		public void onProgressChanged(KnobView knob, int progress) {

		}
	}

	// ////////////////////////////////////////////////////////////
	// Click listeners - start
	// ////////////////////////////////////////////////////////////
	class BypassCheckListener implements CompoundButton.OnCheckedChangeListener {

		private BypassCheckListener() {
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			try {
				if (isChecked) {
					audioManager.setEnabled(true);
					audioManager.restore();
				} else {
					audioManager.setEnabled(false);
				}
				// Re-reads the control so later band writes and visualizer updates use whatever
				// instance the manager now returns.
				equalizerControl = audioManager.getEqualizer();
			} catch (Exception e) {
				AppLogger.errorWithThrowable(getTAG(), "onCheckedChanged Exception", e);
				// The listener can fire while the fragment is detached, so finish is only called
				// when an activity exists.
				if (getActivity() != null) {
					getActivity().finish();
				}
			}
		}

	}

	/**
	 * Shared by the preset label, which opens the preset list, and the add/remove icon, which
	 * opens the save or delete dialog.
	 */
	class PresetClickListener implements View.OnClickListener {

		private PresetClickListener() {
		}

		@Override
		public void onClick(View v) {
			if (v == null) {
				return;
			}
			final int vId = v.getId();
			if (vId == R.id.fragment_equalizer_preset_spinner) {
				DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(
						getActivity());
				String[] presetNames = audioManager.getPresetNames();
				Short presetIndex = -1;

				// Each name is compared with the current preset before it is relabeled, so a
				// current "Manual" preset still matches. If nothing matches, presetIndex stays -1.
				for (short i = 0; i < presetNames.length; i++) {
					if (presetNames[i].equals(audioManager.getCurrentPreset())) {
						presetIndex = i;
					}
					if (presetNames[i]
							.equals("Manual")) {
						presetNames[i] = getActivity().getString(
								R.string.fragment_equalizer_manual);
					}
				}
				// PresetDialogListener receives the chosen row as which and looks the name up
				// again in getPresetNames, so both lists must share one order.
				builder.setItems(presetNames, presetIndex,
						new PresetDialogListener());
				builder.setTitle(R.string.fragment_equalizer_select_preset);
				builder.show();
			} else if (vId == R.id.fragment_equalizer_add_remove_preset) {
				// Selected means the current preset is a user preset, so the icon offers deletion;
				// otherwise it opens the save dialog.
				if (v.isSelected()) {
					DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(
							getActivity());

					String deleteMessage = getActivity()
							.getString(
									R.string.fragment_equalizer_delete_preset_title,
									audioManager.getCurrentPreset());

					builder.setTitle(deleteMessage);
					builder.setMessage(R.string.fragment_equalizer_delete_preset_body);
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// After deletion the text, bars and visualizer show whatever
								// preset the manager now reports as current.
								audioManager.deletePreset(audioManager
										.getCurrentPreset());
								updatePresetText();
								updateSeekBars();
								if (visualizer != null) {
									visualizer.setEqualizer(equalizerControl);
								}
								break;
							}

							default:
								break;
							}

						}

					};

					builder.setPositiveButton(android.R.string.ok,
							dialogClickListener);
					builder.setNegativeButton(
							R.string.cancel, dialogClickListener);
					builder.show();
				} else {

					// Opens creating preset dialog
					DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(
							getActivity());
					builder.setPositiveButton(
							R.string.fragment_equalizer_save_preset_add,
							new PresetDialogListener());
					builder.setNegativeButton(
							R.string.fragment_equalizer_save_preset_cancel,
							new PresetDialogListener());
					builder.setTitle(R.string.fragment_equalizer_save_preset_title);

					// The reused view is detached from its old dialog first, because Android
					// rejects adding a view that already has a parent. The field is cleared so
					// each save starts empty.
					if (presetDialogView == null) {
						LayoutInflater inflater = (LayoutInflater) v
								.getContext().getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						presetDialogView = (ViewGroup) inflater
								.inflate(
										R.layout.fragment_equalizer_preset_dialog,
										null);
						presetNameEdit = (EditText) presetDialogView
								.findViewById(R.id.fragment_equalizer_preset_dialog_edit);
						presetNameEdit
								.setOnFocusChangeListener(presetNameFocusListener);
					} else {
						if (presetDialogView.getParent() != null) {
							((ViewGroup) presetDialogView.getParent())
									.removeView(presetDialogView);
						}
						presetNameEdit.setText("");
					}

					builder.setView(presetDialogView);
					// Stored so presetNameFocusListener can reach this dialog's window.
					presetDialog = builder.create();

					presetDialog.show();

				}

			}
		}
	}

	/**
	 * Serves both the preset list, where which is a row index of 0 or more, and the save dialog's
	 * buttons, where Android uses -1 for positive and -2 for negative. The two cases never
	 * overlap.
	 */
	class PresetDialogListener implements DialogInterface.OnClickListener {

		private PresetDialogListener() {
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				// A blank name shows a toast and returns before the explicit dismiss at the end.
				if (StringHelper.isBlank(presetNameEdit.getText().toString())) {
					Toast.makeText(
							getActivity(),
							R.string.fragment_equalizer_save_preset_empty,
							Toast.LENGTH_SHORT).show();
					return;
				}
				String presetName = presetNameEdit.getText().toString();
				String manualName = getActivity()
						.getString(
								R.string.fragment_equalizer_manual);
				// Typing the localized manual label saves under the internal name "Manual",
				// mirroring updatePresetText.
				if (presetName.equals(manualName)) {
					presetName = "Manual";
				}
				audioManager.savePreset(presetName);
				updatePresetText();
				break;
			}
				// Cancel
			case DialogInterface.BUTTON_NEGATIVE: {
				break;
			}
				// Use preset
			default: {
				// If enabling fails with an init exception, the method returns without refreshing
				// the views or dismissing the list.
				audioManager.usePreset(audioManager.getPresetNames()[which]);
				try {
					audioManager.setEnabled(true);
				} catch (AudioEffectManager.EqualizerInitException e) {
					return;
				} catch (AudioEffectManager.NotInitializedException e) {
					return;
				}
				updateToggle();
				updateSeekBars();
				updatePresetText();
				if (visualizer != null) {
					visualizer.setEqualizer(equalizerControl);
				}
				break;
			}
			}
			// Reached by the save, cancel and preset-pick branches unless one of them returned
			// early.
			dialog.dismiss();
		}

	}

}
