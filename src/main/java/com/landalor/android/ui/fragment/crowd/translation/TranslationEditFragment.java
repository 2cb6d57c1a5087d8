/*
 * Drives a screen for translating a track's lyrics line by line. onCreate takes the track, lyrics,
 * translation and line state from saved state or the launching intent. bindLines then loads
 * missing lyrics, picks a target language and asks TranslationsIntentService to fetch the existing
 * translation. When all three are present it builds one EditTranslationLineWrapper per lyric line
 * that is not skipped. A receiver registered in onResume handles the service's fetch and post
 * results. The list adapter, the row holders and the fragment share the wrapper objects,
 * lineIndexMap and keyboardVisible, and text typed in one row is copied to every line with the
 * same original text.
 */
package com.landalor.android.ui.fragment.crowd.translation;

import app.ui.TranslationsHelper;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.EditTranslationLineWrapper;
import com.landalor.android.model.Language;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTranslation;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.wnafee.vector.compat.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.ui.AnalyticsHelper;
import app.ui.AsyncTaskUtils;
import app.ui.BaseDialogFragment;
import app.ui.BottomSheetMenuFragment;
import app.ui.CallbackEditText;
import app.ui.ClipboardUtils;
import app.ui.ConfigManager;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdRewardActivity;
import app.ui.DialogBuilder;
import app.ui.AppLogger;
import app.ui.FletchJob;
import app.ui.ImageRoundingUtils;
import app.ui.KeyListenerHelper;
import app.ui.LanguageSelectionActivity;
import app.ui.LyricsFletcher;
import app.ui.LyricsParser;
import app.ui.LyricsValidator;
import app.ui.R;
import app.ui.RequestPriority;
import app.ui.ShareUtils;
import app.ui.ToolbarUtils;
import app.ui.TranslationsIntentService;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TranslationEditFragment extends MXMFragment {

	/**
	 * Keys are consecutive line indexes starting at 0, in insertion order. Many loops read it with
	 * lines.get(i) for i from 0 to size-1, so the keys must stay exactly 0..size-1. The adapter
	 * holds its own map copy, but the wrapper objects are shared.
	 */
	private LinkedHashMap<Integer, EditTranslationLineWrapper> lines;
	/**
	 * Assigned only through setTargetLanguage. A null or empty value makes bindLines open the
	 * language selector and keeps the options menu empty.
	 */
	private String translationLanguage;

	/**
	 * These three counters are filled by buildLines. updateProgress uses them as translated /
	 * (total - skipped), unless the track already reports a percentage for the language.
	 */
	private int totalLineCount;
	private int skippedLineCount;
	private int translatedLineCount;

	private MXMTranslation translation;
	private MXMCoreLyrics lyrics;
	private MXMCoreTrack track;

	private BroadcastReceiver receiver;

	/**
	 * Maps an original lyric text to the indexes of every line with that text, so a translation
	 * typed for one occurrence is written to all of them. It is kept across recreation through the
	 * saved state.
	 */
	private HashMap<String, ArrayList<Integer>> lineIndexMap;

	/**
	 * Inferred on every global layout from how much of the root view the visible window frame
	 * hides. Row alpha, deferred sends and focus handling all read it.
	 */
	private boolean keyboardVisible;

	private View confirmButton;
	/**
	 * 0.5 shows the send button dimmed and 1 shows it active. It is applied after the menu
	 * inflates. restoreDraft raises it to 1, and the saved state carries it across recreation.
	 */
	private float sendButtonAlpha = 0.5f;
	private ProgressDialogFragment progressDialog;

	/**
	 * Set when send is tapped while the keyboard is up. The global layout listener posts once the
	 * keyboard is seen hidden, so the focused row has already given up focus and stored its text
	 * in lines.
	 */
	private boolean sendPending;
	/**
	 * Same deferral as sendPending, but for opening the language picker.
	 */
	private boolean pendingLanguageSelection;
	private FocusScrollCallback focusScrollCallback;
	private EditLinesAdapter adapter;
	/**
	 * Once the header row scrolls out of the window, it is collapsed to zero height and stays
	 * collapsed on rebinding. A fetch result clears the flag.
	 */
	private boolean headerDismissed;

	/**
	 * A view that takes focus away from the rows. When it gains focus while the keyboard is up,
	 * the keyboard is toggled off, and the row that lost focus stores its text.
	 */
	private View focusKeeper;
	private FocusLinearLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	private TextView fromLanguageView;
	private TextView toLanguageView;
	private TextView percentageView;
	/**
	 * Holds the latest save-button check. Each text change cancels the previous task before
	 * starting a new one.
	 */
	private AsyncTask<Editable, Void, Boolean> validationTask;
	/**
	 * Set in onActivityResult, cleared in onResume and kept in the saved state.
	 */
	private boolean restartAfterResult = false;

	private CrowdMenuHelper.ViewPlacement placement;
	private CrowdMenuHelper.TranslationEntrySource source;
	private long startTimeMillis;

	@Override
	public boolean isDrawerEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The options menu holds the confirm (send) action view.
		setHasOptionsMenu(true);

		if (savedInstanceState != null) {
			// The enums travel as ordinals, matching what onSaveInstanceState writes. A missing
			// key falls back to the first constant.
			source = CrowdMenuHelper.TranslationEntrySource.values()[savedInstanceState.getInt("TranslationEditActivity.EXTRA_SOURCE", 0)];
			placement = CrowdMenuHelper.ViewPlacement.values()[savedInstanceState.getInt("TranslationEditActivity.EXTRA_CONTEXT", 0)];
			// The line map was saved as two parallel lists in iteration order. Zipping them back
			// by index rebuilds the same keys and order.
			ArrayList<Integer> keys = savedInstanceState.getIntegerArrayList("adapterContent_keys");
			ArrayList<EditTranslationLineWrapper> values = savedInstanceState.getParcelableArrayList("adapterContent_values");
			if (keys != null && values != null) {
				lines = new LinkedHashMap<>();
				for (int i = 0; i < keys.size(); i++) {
					lines.put(keys.get(i), values.get(i));
				}
			}

			lineIndexMap = (HashMap<String, ArrayList<Integer>>) savedInstanceState.getSerializable("updateMap");
			track = savedInstanceState.getParcelable("TranslationEditActivity.EXTRA_TRACK");
			lyrics = savedInstanceState.getParcelable("TranslationEditActivity.EXTRA_LYRICS");
			translation = savedInstanceState.getParcelable("TranslationEditActivity.EXTRA_TRANSLATION");
			restartAfterResult = savedInstanceState.getBoolean("restartAfterResult");
			// Runs after lyrics is restored because setTargetLanguage reads lyrics.getLanguage().
			// In the fresh-start branch, lyrics is likewise read from the intent first.
			setTargetLanguage(savedInstanceState.getString("currentlySelectedLanguage"));
			headerDismissed = savedInstanceState.getBoolean("headerDismissed");
			sendButtonAlpha = savedInstanceState.getFloat(".EXTRA_SEND_BUTTON_ALPHA", 0.5f);
		} else {
			source = CrowdMenuHelper.TranslationEntrySource.values()[getActivity().getIntent().getIntExtra("TranslationEditActivity.EXTRA_SOURCE", 0)];
			placement = CrowdMenuHelper.ViewPlacement.values()[getActivity().getIntent().getIntExtra("TranslationEditActivity.EXTRA_CONTEXT", 0)];

			// The start event is logged only on a fresh start, not when the fragment is recreated.
			logEvent("i:edit_translation.start");

			track = getActivity().getIntent().getParcelableExtra("TranslationEditActivity.EXTRA_TRACK");
			lyrics = getActivity().getIntent().getParcelableExtra("TranslationEditActivity.EXTRA_LYRICS");
			setTargetLanguage(getActivity().getIntent().getStringExtra("TranslationEditActivity.EXTRA_LANGUAGE"));
		}

		// Without a track nothing can be shown, so the activity ends with RESULT_CANCELED.
		if (track == null) {
			finishEditing(false, null, null);
			return;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout starts with the loader visible. showContent is called only once lyrics,
		// translation and language are known, either in bindLines or in onResume.
		return new MXMFragment.Builder()
				.withLayout(R.layout.fragment_translation_edit_layout)
				.withLoaderVisible(true)
				.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();

		final View contentView = getContentView();
		// PER KEYBOARD
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				contentView.getWindowVisibleDisplayFrame(r);
				int screenHeight = contentView.getRootView().getHeight();

				int keypadHeight = screenHeight - r.bottom;

				boolean wasKeyboardVisible = keyboardVisible;

				keyboardVisible = keypadHeight > screenHeight * 0.15;

				// Everything below runs only when the keyboard state flips. Rows are rebound first
				// because their alpha depends on keyboardVisible.
				if (wasKeyboardVisible != keyboardVisible) {
					adapter.notifyItemRangeChanged(0, adapter.getItemCount());

					// When the keyboard opens, the focused row is scrolled into view so it is not
					// left under the keyboard.
					if (keyboardVisible) {
						if (focusScrollCallback != null && layoutManager != null) {
							View focusedLineView = layoutManager.getFocusedChild();
							if (focusedLineView != null) {
								focusScrollCallback.onScrollRequested(layoutManager.getPosition(focusedLineView), true);
							}
						}
					}

					// When the keyboard closes, the selection and focus are cleared so no row
					// keeps a cursor. Losing focus makes the row store its text in lines.
					if (!keyboardVisible && layoutManager != null) {
						View focusedLineView = layoutManager.getFocusedChild();
						if (focusedLineView != null) {
							((CallbackEditText) focusedLineView.findViewById(R.id.translated_line)).selectNone();
						}
						recyclerView.clearFocus();
					}

					// A send deferred by sendClickListener is performed here, after the focus
					// clear above has stored the current row. sendPending is cleared even when
					// there is nothing to post.
					if (sendPending) {
						if (hasUnsavedChanges()) {
							showProgress(R.string.fragment_edit_translations_saving_message);
							postTranslation();
						}
						sendPending = false;
					}

					if (pendingLanguageSelection) {
						pendingLanguageSelection = false;
						openLanguageSelector();
					}

					// If the keyboard appears while focusKeeper holds focus, no row is being
					// edited, so toggling hides it again.
					if (keyboardVisible && focusKeeper.isFocused()) {
						toggleKeyboard(getContext());
					}
				}
			}
		});

		// Scrolls only for a focused row with the keyboard up, through FocusLinearLayoutManager's
		// own smooth scroller.
		focusScrollCallback = new FocusScrollCallback() {
			@Override
			public void onScrollRequested(int position, boolean hasFocus) {
				if (hasFocus && keyboardVisible) {
					recyclerView.smoothScrollToPosition(position);
				}
			}
		};

		adapter = new EditLinesAdapter(focusScrollCallback);
		adapter.setHasStableIds(false);

		// Focus landing on focusKeeper or on the list itself while the keyboard is up means no
		// edit field wants it, so the keyboard is toggled away.
		View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focused) {
				if (keyboardVisible && focused) {
					toggleKeyboard(view.getContext());
				}
			}
		};

		focusKeeper = contentView.findViewById(R.id.fragment_translation_edit_focus_keeper);
		focusKeeper.setOnFocusChangeListener(focusChangeListener);

		recyclerView = (RecyclerView) contentView.findViewById(R.id.translations_edit_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager = new FocusLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		recyclerView.setAdapter(adapter);
		// The animator runs nothing and lets changed holders be reused. Frequent
		// notifyItemRangeChanged calls then rebind rows in place instead of swapping views under
		// the focused edit field.
		recyclerView.setItemAnimator(new NoAnimationItemAnimator());
		recyclerView.setOnFocusChangeListener(focusChangeListener);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				super.onScrolled(view, dx, dy);
				// A real drag moves focus to focusKeeper. The row being edited then stores its
				// text through its focus listener, and the keyboard is hidden.
				if (recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING && (dx != 0 || dy != 0) && !focusKeeper.isFocused()) {
					focusKeeper.requestFocus();
				}
			}
		});

		fromLanguageView = (TextView) contentView.findViewById(R.id.fragment_edit_translation_header_language_from);
		fromLanguageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
		toLanguageView = (TextView) contentView.findViewById(R.id.fragment_edit_translation_header_language_to);
		toLanguageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

		percentageView = (TextView) contentView.findViewById(R.id.fragment_edit_translation_header_percentage);
		percentageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

		progressBar = (ProgressBar) contentView.findViewById(R.id.fragment_edit_translation_header_progress);

		// The picker is never opened over the keyboard. The keyboard is hidden first, and the
		// layout listener opens the picker through pendingLanguageSelection.
		View.OnClickListener langSelect = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (keyboardVisible) {
					pendingLanguageSelection = true;
					toggleKeyboard(getContext());
				} else {
					openLanguageSelector();
				}
			}
		};

		toLanguageView.setOnClickListener(langSelect);

		ToolbarUtils.setTitleTextSize(getHostActivity(), 0.8f);
		ToolbarUtils.setSubtitleTextSize(getHostActivity(), 0.82f);
		ToolbarUtils.setTitle(getHostActivity(), track.getTrackName());
		ToolbarUtils.setSubtitle(getHostActivity(), track.getArtistName());

		// Starts the loading chain: lyrics, then target language, then translation, then lines.
		bindLines();
	}

	/**
	 * Applies the draft stored for this track. For each line, the first draft entry whose snippet
	 * equals the line's snippet supplies key_pressed_count as rating and translation as
	 * description. A missing translation key leaves description as it was, after rating is already
	 * set. A JSONException outside that inner try stops the remaining lines and leaves
	 * sendButtonAlpha unchanged. Lines are read by key k, so the keys must be 0..size-1.
	 */
	private void restoreDraft() {
		if (ShareUtils.hasTrackValue(getContext(), track, "track_draft_translation")) {
			JSONObject draft = ShareUtils.getTrackJson(getContext(), track, "track_draft_translation");
			try {
				JSONArray array = draft.getJSONArray("track_draft_translation");
				for (int k = 0; k < lines.size(); k++) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);
						if (lines.get(k).translationLine.snippet.equals(object.getString("snippet"))) {
							lines.get(k).translationLine.rating = object.getInt("key_pressed_count");
							try {
								lines.get(k).translationLine.description = object.getString("translation");
							} catch (JSONException exc) {
								exc.printStackTrace();
							}
							break;
						}
					}
				}

				// Any stored draft counts as a change, so the send button starts active.
				sendButtonAlpha = 1f;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Results from TranslationsIntentService come back as these two broadcasts. The receiver
		// exists only between onResume and onPause, so results sent while paused are not delivered
		// here.
		IntentFilter filter = new IntentFilter();
		filter.addAction("TranslationsService.ACTION_FETCH_TRANSLATION_RESULT");
		filter.addAction("TranslationsService.ACTION_POST_TRANSLATION_RESULT");

		receiver = new BroadcastReceiver() {
			@SuppressWarnings("unchecked")
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null || TextUtils.isEmpty(intent.getAction())) {
					return;
				}

				String action = intent.getAction();
				// For a fetch result, lines are rebuilt and a fresh adapter is attached. The
				// header is un-dismissed and the menu is invalidated so the confirm action
				// inflates now that a language exists. bindLines then fills the headers, applies
				// any draft and reveals the content.
				if ("TranslationsService.ACTION_FETCH_TRANSLATION_RESULT".equals(action)) {
					MXMCoreTranslation parcelable = intent.getParcelableExtra("TranslationsService.RESULT_TRANSLATION");
					String language = intent.getStringExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH");

					translation = new MXMTranslation(parcelable);
					setTargetLanguage(language);

					onTranslationFetched(language);
					if (headerDismissed) {
						headerDismissed = false;
					}

					getHostActivity().supportInvalidateOptionsMenu();

					dismissProgress();

					bindLines();
				} else if ("TranslationsService.ACTION_POST_TRANSLATION_RESULT".equals(action)) {

					boolean result = intent.getBooleanExtra("TranslationsService.EXTRA_RESULT_SUCCESS", false);
					ArrayList<MXMCoreTranslation.TranslationLine> badLines = intent.getParcelableArrayListExtra("TranslationsService.EXTRA_RESULT_REJECTED_LINES");
					MXMCrowdPostFeedback crowdFeedback = intent.getParcelableExtra("TranslationsService.EXTRA_RESULT_FEEDBACK");
					MXMCrowdUser oldUser = intent.getParcelableExtra("TranslationsService.EXTRA_RESULT_OLD_USER");

					// Counts the rejected lines. A null list counts as zero rejections.
					int count = badLines != null ? badLines.size() : 0;

					// Counted before any rejected text is written back into the wrappers below.
					int changedLines = 0;
					for (int i = 0; i < lines.size(); i++) {
						if (lines.get(i).isChanged()) {
							changedLines++;
						}
					}

					// Submission sent event
					int acceptedLines = changedLines - count;

					Bundle submission = new Bundle();
					submission.putString("orig_lang", lyrics.getLanguage());
					submission.putString("translation_lang", translationLanguage);
					submission.putInt("rows_sent", changedLines);
					submission.putInt("rows_accepted", acceptedLines);
					submission.putInt("rows_refused", count);
					submission.putLong("time_spent", getForegroundTimeMillis(false));
					logEvent("i:edit_translation.completed", submission);

					// Rejected lines are matched back by score, which buildLines sets to each
					// line's index. A match gets the server's text, translated set to true (shown
					// as the error icon) and the label as errorCode. Each rejection is logged
					// without activity tracking. Lines with no match get text set to their current
					// description.
					if (!result && badLines != null && badLines.size() > 0) {
						int firstBadIndex = -1;
						for (int i = 0; i < lines.size(); i++) {
							EditTranslationLineWrapper default_line = lines.get(i);
							boolean match = false;
							for (int j = 0; j < badLines.size() && !match; j++) {
								MXMCoreTranslation.TranslationLine user_line = badLines.get(j);
								if (default_line.translationLine.score == user_line.score) {
									default_line.translationLine.description = user_line.description;
									default_line.translatedText = user_line.description;
									default_line.translated = true;
									default_line.errorCode = user_line.label;
									match = true;

									Bundle bundle = new Bundle();
									bundle.putString("orig_lang", lyrics.getLanguage());
									bundle.putString("translation_lang", translationLanguage);
									bundle.putString("error_code", user_line.label);
									bundle.putInt("lyrics_row", user_line.score);
									logEvent("i:edit_translation.error", bundle, false);

									if (firstBadIndex < 0) {
										firstBadIndex = i;
									}
								}
							}

							if (!match) {
								default_line.text = default_line.translationLine.description;
							}
						}

						// Jumps to the first rejected row and shows its message right away.
						if (firstBadIndex >= 0) {
							EditTranslationLineWrapper wrapper = lines.get(firstBadIndex);
							recyclerView.scrollToPosition(firstBadIndex);
							showErrorDialog(R.drawable.fragment_edit_translation_item_error, wrapper.getErrorMessage(getContext()));
						}

						adapter.notifyItemRangeChanged(0, adapter.getItemCount());

						// After a partial rejection the stored draft is removed.
						ShareUtils.clearTrackColumn(getContext(), track, "track_draft_translation");
					} else {
						// In this branch, a false result means badLines is null or empty, so
						// editing finishes exactly when result is true. Any other outcome is
						// logged and the edits are saved as a draft.
						if (result || badLines != null && badLines.size() != 0) {
							finishEditing(true, oldUser, crowdFeedback);
							return;
						} else {
							AppLogger.error(TranslationEditFragment.class.getSimpleName(), "API CALL FAILED");
							saveDraft();
						}
					}

					dismissProgress();
				}
			}

		};
		// Registered with a broadcast permission, so only senders holding it reach this receiver.
		getActivity().registerReceiver(receiver, filter, "com.landalor.android.lyrify.permission.INTERNAL_BROADCAST", null);

		// When lyrics, translation and language are already present, for example on returning from
		// another screen, the content is shown without going through bindLines.
		if (lyrics != null && translation != null && !TextUtils.isEmpty(translationLanguage)) {
			showContent();
		}

		restartAfterResult = false;

		startTimeMillis = System.currentTimeMillis();
	}


	@Override
	public void onPause() {
		super.onPause();

		// Pairs with the registration in onResume.
		getActivity().unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The LinkedHashMap is split into parallel key and value lists in iteration order, and
		// onCreate zips them back by index.
		if (lines != null) {
			ArrayList<Integer> keysList = new ArrayList<Integer>(lines.keySet());
			ArrayList<EditTranslationLineWrapper> valuesList = new ArrayList<EditTranslationLineWrapper>(lines.values());
			outState.putIntegerArrayList("adapterContent_keys", keysList);
			outState.putParcelableArrayList("adapterContent_values", valuesList);
		}

		outState.putSerializable("updateMap", lineIndexMap);
		outState.putParcelable("TranslationEditActivity.EXTRA_TRACK", track);
		outState.putParcelable("TranslationEditActivity.EXTRA_LYRICS", lyrics);
		outState.putParcelable("TranslationEditActivity.EXTRA_TRANSLATION", translation);
		outState.putBoolean("restartAfterResult", restartAfterResult);
		outState.putString("currentlySelectedLanguage", translationLanguage);
		outState.putBoolean("headerDismissed", headerDismissed);
		// Enums are stored as ordinals, read back with values()[i] in onCreate.
		outState.putInt("TranslationEditActivity.EXTRA_SOURCE", source.ordinal());
		outState.putInt("TranslationEditActivity.EXTRA_CONTEXT", placement.ordinal());

		// The alpha is read from the live button, so an active send state survives recreation.
		// Without a button, onCreate falls back to 0.5.
		if (confirmButton != null) {
			outState.putFloat(".EXTRA_SEND_BUTTON_ALPHA", confirmButton.getAlpha());
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		restartAfterResult = true;
		// For request code 562, an OK result carries the chosen language, and a fetch starts only
		// when it differs from the current one. Progress is shown only if a language was already
		// set; a first pick loads behind the loader.
		if (requestCode == 562) {
			if (resultCode == Activity.RESULT_OK) {
				String newTargetLanguage = data.getStringExtra("LanguageSelectionActivity.EXTRA_LANG");

				if (!newTargetLanguage.equals(translationLanguage)) {
					fetchTranslation(newTargetLanguage, translationLanguage != null);
				}
			} else {
				// Cancelling the picker while no language was ever chosen leaves nothing to edit,
				// so the activity finishes as cancelled.
				if (translationLanguage == null) {
					finishEditing(false, null, null);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The fetched translation arrives as TranslationsService.ACTION_FETCH_TRANSLATION_RESULT and
	 * is handled by the onResume receiver. An empty language does nothing.
	 */
	public void fetchTranslation(String language, boolean showProgress) {
		if (!TextUtils.isEmpty(language)) {
			Intent intent = new Intent(getContext(), TranslationsIntentService.class);
			intent.setAction("TranslationsService.ACTION_FETCH_TRANSLATION");
			intent.putExtra("TranslationsService.EXTRA_TRACK", (Parcelable) track);
			intent.putExtra("TranslationsService.EXTRA_LYRICS", (Parcelable) lyrics);
			intent.putExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH", language);
			getContext().startService(intent);

			if (showProgress) {
				showProgress(R.string.fragment_edit_translation_loading_message);
			}
		}
	}

	/**
	 * Queues a foreground lyrics job. Its execute method continues the chain by calling bindLines.
	 */
	public void fetchTrackLyrics() {
		if (track == null) {
			return;
		}

		LyricsFletcher fletcher = LyricsFletcher.getInstance(LyricsFletcher.FletchOrigin.MAIN);
		fletcher.enqueue(getActivity(), new TrackLyricsTask(track));
	}

	/**
	 * The job checks the lyrics against the job's coreTrack and copies them into the fragment
	 * before binding lines. Missing or invalid lyrics end editing as cancelled.
	 */
	class TrackLyricsTask extends FletchJob {
		public TrackLyricsTask(MXMCoreTrack coreTrack) {
			setCoreTrack(coreTrack, RequestPriority.FOREGROUND);
		}

		@Override
		public void execute() {
			if (lyrics == null || !LyricsValidator.hasValidLyrics(coreTrack, lyrics)) {

				finishEditing(false, null, null);
				return;
			}

			TranslationEditFragment.this.lyrics = lyrics;
			bindLines();
		}
	}

	@Override
	public boolean onBackPressed() {
		// Moving focus to focusKeeper makes the focused row store its text in lines before
		// handleBack checks for unsaved changes. Returning true consumes the back press.
		if (!focusKeeper.hasFocus()) {
			focusKeeper.requestFocus();
		}

		handleBack();

		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu stays empty until a target language exists. The fetch receiver invalidates the
		// menu once one is set.
		if (translationLanguage != null) {
			inflater.inflate(R.menu.menu_edit_translation, menu);

			for (int i = 0; i < menu.size(); i++) {
				MenuItem item = menu.getItem(i);
				if (item.getItemId() == R.id.menu_edit_translation_confirm) {
					confirmButton = item.getActionView();
					if (confirmButton != null) {
						confirmButton.setOnClickListener(sendClickListener);
						// The stored alpha is applied in a post to the action view, using the
						// value that restoreDraft or saved state may have raised to 1.
						confirmButton.post(new Runnable() {
							@Override
							public void run() {
								confirmButton.setAlpha(sendButtonAlpha);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Stores the current lines and translation for this track. restoreDraft reads the result back,
	 * and finishEditing or a partial rejection clears it.
	 */
	protected void saveDraft() {
		ShareUtils.saveDraftTranslation(getContext(), track, getLinesList(), translation);
	}

	/**
	 * With the keyboard up, the send is deferred to the layout listener so the focused row stores
	 * its text first. Otherwise it posts at once, and only when some line is changed.
	 */
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (keyboardVisible) {
				sendPending = true;
				toggleKeyboard(getContext());
			} else {
				if (hasUnsavedChanges()) {
					showProgress(R.string.fragment_edit_translations_saving_message);
					postTranslation();
				}
			}
		}
	};

	/**
	 * Each guard may stop and wait for asynchronous work that calls back into bindLines. Missing
	 * lyrics go through TrackLyricsTask. A missing language goes through the picker,
	 * onActivityResult and the fetch receiver. A missing or mismatched translation goes through
	 * the fetch receiver.
	 */
	private void bindLines() {

		if (lyrics == null) {
			fetchTrackLyrics();
			return;
		}

		// Defaults to the app's current language, unless that equals the lyrics' own language, in
		// which case the user must pick one.
		if (TextUtils.isEmpty(translationLanguage)) {
			setTargetLanguage(TranslationsHelper.getCurrentLanguage(getContext()).equals(lyrics.getLanguage()) ? null : TranslationsHelper.getCurrentLanguage(getContext()));
		}

		if (TextUtils.isEmpty(translationLanguage)) {
			openLanguageSelector();
			return;
		}

		// A translation held for another language, or with no language, is dropped so the right
		// one is fetched.
		if (translation != null && (translation.getLanguage() == null || !translation.getLanguage().equals(translationLanguage))) {
			translation = null;
		}

		if (translation == null) {
			fetchTranslation(translationLanguage, false);

			return;
		}

		if (!TextUtils.isEmpty(lyrics.getLanguage())) {
			fromLanguageView.setText(TranslationsHelper.getLanguageName(getContext(), lyrics.getLanguage()));
		} else {
			fromLanguageView.setText(getString(R.string.translations_original));
		}
		toLanguageView.setText(translationLanguage == null ? getResources().getString(R.string.fragment_edit_translation_select_language) : TranslationsHelper.getLanguageName(getContext(), translationLanguage));

		// Lines already built by onTranslationFetched or restored from saved state are kept.
		if (lines == null) {
			lines = buildLines();
		}

		// esegui il draft prima di passare l'adapter
		restoreDraft();

		// setLines copies the map, but the copy holds the same wrapper objects, so the draft
		// values applied above show in the adapter.
		adapter.setLines(lines);

		updateProgress(false);

		showContent();
	}

	/**
	 * Position 0 is the header (view type 0), and positions 1..n are rows for line keys 0..n-1.
	 * The adapter's own map copy shares wrapper objects with the fragment, but a new fragment map
	 * needs setLines again.
	 */
	class EditLinesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private FocusScrollCallback callback;

		private LinkedHashMap<Integer, EditTranslationLineWrapper> lines;

		EditLinesAdapter(FocusScrollCallback callback) {
			this.callback = callback;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch (viewType) {
				case 0:
					View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_translation_edit_list_header, parent, false);
					return new HeaderViewHolder(header);
				case 1:
					View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_translation_edit_list_item, parent, false);
					// New rows start dimmed. onBindViewHolder animates them to their final alpha.
					item.setAlpha(0.5f);
					return new EditLineViewHolder(item, callback, this);
			}

			return null;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if (holder.getItemViewType() == 0) {
				// A rebound header stays collapsed once it has been dismissed.
				if (headerDismissed) {
					collapseHeight(holder);
				}
			} else if (holder.getItemViewType() == 1) {
				// Shifts past the header: adapter position 1 shows line key 0.
				final int correctPosition = position - 1;
				final EditLineViewHolder item = (EditLineViewHolder) holder;
				final EditTranslationLineWrapper wrapper = lines.get(correctPosition);
				item.bindWrapper(wrapper);

				// The last row's original text is made non-focusable. Locked rows get the same
				// treatment below.
				if (correctPosition == lines.size() - 1) {
					item.lockFocus();
				}

				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) item.itemView.getLayoutParams();
				// The default margin captured in the holder constructor is written back for every
				// row except the first, because a recycled holder may still carry the first row's
				// larger margin.
				marginLayoutParams.topMargin = correctPosition == 0 ? getResources().getDimensionPixelSize(R.dimen.margin_medium) : item.defaultTopMargin;
				item.itemView.setLayoutParams(marginLayoutParams);

				ImageView icon = (ImageView) item.itemView.findViewById(R.id.item_icon);
				CallbackEditText text = (CallbackEditText) item.itemView.findViewById(R.id.translated_line);
				final TextView original = (TextView) item.itemView.findViewById(R.id.original_line);

				int icon_side = getResources().getDimensionPixelSize(R.dimen.fragment_edit_translation_icon_side);

				// Rejected rows (translated) and locked rows (edited) show an icon, and both texts
				// shift right by the icon side plus 16 dp. For example, at a density of 2, the 16
				// dp become 32 px.
				boolean addPadding = wrapper.translated || wrapper.edited;

				ViewGroup.MarginLayoutParams textMarginLayoutParams = (ViewGroup.MarginLayoutParams) text.getLayoutParams();
				textMarginLayoutParams.leftMargin = addPadding ? icon_side + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) : 0;
				text.setLayoutParams(textMarginLayoutParams);

				ViewGroup.MarginLayoutParams originalMarginLayoutParams = (ViewGroup.MarginLayoutParams) original.getLayoutParams();
				originalMarginLayoutParams.leftMargin = addPadding ? icon_side + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()) : 0;
				original.setLayoutParams(originalMarginLayoutParams);

				icon.setVisibility(addPadding ? View.VISIBLE : View.GONE);

				// Listeners are always reset because recycled holders may still carry listeners
				// from a row in another state. For a rejected row, only the icon reacts, reopening
				// its error message.
				if (wrapper.translated) {
					icon.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.fragment_edit_translation_item_error));
					icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showErrorDialog(R.drawable.fragment_edit_translation_item_error, wrapper.getErrorMessage(getContext()));
						}
					});
					item.itemView.setOnClickListener(null);
					original.setOnClickListener(null);
					text.setOnClickListener(null);
				} else if (wrapper.edited) {
					icon.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.fragment_edit_translation_item_locked));

					View.OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showErrorDialog(R.drawable.fragment_edit_translation_item_locked, getResources().getString(R.string.fragment_edit_translation_locked_dialog_msg));
						}
					};

					item.itemView.setOnClickListener(clickListener);
					icon.setOnClickListener(clickListener);
					original.setOnClickListener(clickListener);
					text.setOnClickListener(clickListener);

					item.lockFocus();
				} else {
					item.itemView.setOnClickListener(null);
					icon.setOnClickListener(null);
					text.setOnClickListener(null);
					original.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (!item.translatedLine.hasFocus()) {
								item.translatedLine.requestFocus();
								ViewUtils.showKeyboard(item.translatedLine);
							}
						}
					});
				}

				original.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						try {
							ClipboardUtils.copyText(getContext(), original.getText().toString());
							Toast.makeText(getContext(), R.string.translation_original_text_copy, Toast.LENGTH_LONG).show();
						} catch (Resources.NotFoundException exception) {
							exception.printStackTrace();
						}

						return true;
					}
				});

				// A locked row gets no key listener, so it cannot be typed in.
				item.setEditable(!wrapper.edited);
				item.originalLine.setText(wrapper.lineKey);
				// setText fires the row's TextWatcher, so binding also starts a new save-button
				// check. The cursor is placed at the end of the text.
				item.translatedLine.setText(wrapper.translationLine.description);
				item.translatedLine.setSelection(item.translatedLine.getText().length());

				if (correctPosition == lines.size() - 1) {
					item.lockFocus();
				}

				// With the keyboard up, only the row whose edit field has focus stays opaque, and
				// the others dim to 0.5 over 200 ms. Without the keyboard, every row returns to
				// full alpha.
				if (keyboardVisible) {
					if (item.hasFocus) {
						ImageRoundingUtils.animate(holder.itemView).alpha(1f).setDuration(0L).start();
					} else {
						ImageRoundingUtils.animate(holder.itemView).alpha(0.5f).setDuration(200L).start();
					}
				} else {
					ImageRoundingUtils.animate(holder.itemView).alpha(1f).setDuration(200L).start();
				}

			}
		}

		@Override
		public int getItemCount() {
			// Counts one header plus the lines. Before setLines it returns 0, so not even the
			// header shows.
			try {
				if (lines == null) {
					return 0;
				}

				return lines.size() + 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? 0 : 1;
		}

		public void setLines(LinkedHashMap<Integer, EditTranslationLineWrapper> lines) {
			this.lines = new LinkedHashMap<>(lines);
		}

		/**
		 * The header detaches from the window when it scrolls away, and from then on it is
		 * collapsed for good.
		 */
		@Override
		public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			if (holder instanceof HeaderViewHolder) {
				if (!headerDismissed) {
					headerDismissed = true;
					collapseHeight(holder);
				}
			}
		}

		private void collapseHeight(RecyclerView.ViewHolder holder) {
			if (holder != null) {
				ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
				layoutParams.height = 0;
				holder.itemView.setLayoutParams(layoutParams);
			}
		}
	}

	/**
	 * Holds one row. hasFocus mirrors the edit field's focus for the alpha logic in
	 * onBindViewHolder. The wrapper is replaced on every bind.
	 */
	class EditLineViewHolder extends RecyclerView.ViewHolder {

		TextView originalLine;
		CallbackEditText translatedLine;
		FocusScrollCallback scrollCallback;
		boolean hasFocus;
		private EditTranslationLineWrapper wrapper;
		int defaultTopMargin;

		public EditLineViewHolder(final View itemView, FocusScrollCallback callback, final EditLinesAdapter adapter) {
			super(itemView);

			this.scrollCallback = callback;
			// Captured from the inflated layout so onBindViewHolder can restore it on recycled
			// holders.
			defaultTopMargin = ((ViewGroup.MarginLayoutParams) itemView.getLayoutParams()).topMargin;

			originalLine = (TextView) itemView.findViewById(R.id.original_line);
			originalLine.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
			// The tag lets focusNextLine skip this row's own original text when searching
			// downward.
			originalLine.setTag(this);
			// Focus landing on the original text is passed on to the edit field, with the
			// keyboard.
			originalLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean focussed) {
					if (!translatedLine.hasFocus()) {
						translatedLine.requestFocus();
						ViewUtils.showKeyboard(translatedLine);
					}
				}
			});
			translatedLine = (CallbackEditText) itemView.findViewById(R.id.translated_line);
			translatedLine.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
			// A typed Enter means "next line". The last newline is removed and focus moves on.
			// isUpdating stops the re-entrant call caused by editable.replace, so only one newline
			// is removed per change.
			translatedLine.addTextChangedListener(new TextWatcher() {
				private boolean isUpdating = false;

				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(final Editable editable) {
					if (isUpdating) {
						return;
					}
					isUpdating = true;
					try {

						for (int i = editable.length() - 1; i >= 0; i--) {
							if (editable.charAt(i) == '\n') {

								editable.replace(i, i + 1, "");

								focusNextLine(translatedLine, adapter);
								return;
							}
						}
					} finally {
						isUpdating = false;

						if (validationTask != null) {
							validationTask.cancel(true);
						}
						// The check is computed in onPreExecute on the main thread, and
						// doInBackground only returns it. It is true if another line is changed
						// (the non-short-circuit | always runs hasChangedLine), or if this text
						// differs from wrapper.text without both being empty. With wrapper.text
						// null, "" gives false and "ciao" gives true. It stays false without a
						// confirm button.
						validationTask = new AsyncTask<Editable, Void, Boolean>() {
							private boolean hasChanged = false;

							@Override
							protected void onPreExecute() {
								Editable canSend = editable;

								if (confirmButton != null) {
									hasChanged = wrapper != null ? hasChangedLine(wrapper, canSend) | (!canSend.toString().isEmpty() || wrapper.text != null) && !canSend.toString().equals(wrapper.text) : false;
								}
							}

							@Override
							protected Boolean doInBackground(Editable... editables) {
								Thread.currentThread().setName("AsyncTask - " + getClass().getName());

								return hasChanged;
							}

							@Override
							protected void onPostExecute(Boolean result) {
								updateSaveButton(result);
							}

							// Sets the alpha to 1 for changes and 0.5 otherwise, skipping the
							// write when the button is already there. For example, alpha 1 with a
							// change, or alpha 0.5 with none, is left alone.
							protected void updateSaveButton(Boolean hasChanged) {
								if (hasChanged != null) {
									if (confirmButton != null && (confirmButton.getAlpha() != 1f || !hasChanged && confirmButton.getAlpha() != 0.5f)) {
										confirmButton.setAlpha(hasChanged ? 1f : 0.5f);
									}
								}
							}
						};
						AsyncTaskUtils.executeOnThreadPool(validationTask, editable);
					}
				}
			});
			// Gaining focus scrolls the row into view and rebinds all rows for alpha. Losing focus
			// writes the text and key-press count into every line sharing this original text,
			// through lineIndexMap and the fragment's lines.
			translatedLine.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean focused) {
					hasFocus = focused;
					if (focused) {
						scrollCallback.onScrollRequested(getLayoutPosition(), true);
						adapter.notifyItemRangeChanged(0, adapter.getItemCount());
					} else {
						if (wrapper != null && wrapper.translationLine != null) {
							String value = translatedLine.getText().toString();

							for (Integer index : lineIndexMap.get(wrapper.originalLine.text)) {
								lines.get(index).translationLine.description = value;
								lines.get(index).translationLine.rating = translatedLine.getKeyPressedCount();
							}
						}
					}
				}
			});

			translatedLine.setCallback(new CallbackEditText.Callback() {
				@Override
				public boolean isCursorAtEnd() {
					// The end and start checks compare adapter positions: the last position, and
					// position 1, the first row after the header.
					return getAdapterPosition() == adapter.getItemCount() - 1;
				}

				@Override
				public void onAdvance() {
					focusNextLine(itemView, adapter);
				}

				@Override
				public void onSubmit() {
					toggleKeyboard(itemView.getContext());
				}

				@Override
				public void onBackspace() {
				}

				@Override
				public void onReset() {
					// Stores the text only when it really changed, treating null and empty as
					// equal. For example, a null description with an empty field stores nothing.
					// The value is then copied to every line with the same original text.
					if (wrapper != null && wrapper.translationLine != null) {
						String value = translatedLine.getText().toString();
						boolean hasChanged = !(TextUtils.isEmpty(wrapper.translationLine.description) && TextUtils.isEmpty(value)) && !TextUtils.equals(wrapper.translationLine.description, value);
						if (hasChanged) {
							wrapper.translationLine.description = value;
							wrapper.translationLine.rating = translatedLine.getKeyPressedCount();

							for (Integer index : lineIndexMap.get(wrapper.originalLine.text)) {
								EditTranslationLineWrapper indexWrapper = lines.get(index);
								indexWrapper.translationLine.description = value;
								indexWrapper.translationLine.rating = translatedLine.getKeyPressedCount();
							}
						}
					}
				}

				@Override
				public void onClear() {

				}

				@Override
				public boolean isCursorAtStart() {
					return getAdapterPosition() == 1;
				}
			});
			// The IME "next" action moves to the following line, like a typed Enter.
			translatedLine.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
					if (action == EditorInfo.IME_ACTION_NEXT) {
						focusNextLine(textView, adapter);
						return true;
					}
					return false;
				}
			});


		}

		/**
		 * Walks downward, skipping unfocusable views and this row's own original text. Nothing
		 * moves from the last row.
		 */
		private void focusNextLine(View translatedLine, EditLinesAdapter adapter) {
			View view = translatedLine.focusSearch(View.FOCUS_DOWN);
			while (view != null && (!view.isFocusable() || view.getTag() == this)) {
				view = view.focusSearch(View.FOCUS_DOWN);
			}

			if (view != null && getAdapterPosition() != adapter.getItemCount() - 1) {
				view.requestFocus();
			}
		}

		/**
		 * Turns off focus and selection on the original text only; the edit field is left
		 * unchanged.
		 */
		void lockFocus() {
			originalLine.setFocusable(false);
			originalLine.setFocusableInTouchMode(false);
			originalLine.setTextIsSelectable(false);
		}

		/**
		 * A null key listener makes the TextView reject typed input.
		 */
		void setEditable(boolean enabled) {
			translatedLine.setKeyListener(enabled ? new KeyListenerHelper(itemView.getContext().getApplicationContext()).getKeyListener() : null);
		}

		public void bindWrapper(EditTranslationLineWrapper wrapper) {
			this.wrapper = wrapper;
		}
	}

	/**
	 * Request code 0 is the sheet raised by handleBack: save as draft, close without saving, or
	 * cancel.
	 */
	@Override
	public boolean onBottomSheetRequested(int requestCode, BottomSheetMenuFragment.Builder builder) {
		builder.setHeaderLayout(R.layout.bs_crowd_header);
		builder.setBottomPaddingHeight((int) ViewUtils.dpToPx(20f, getContext()));
		switch (requestCode) {
			case 0:
				builder.setSubtitleRes(getContext(), R.string.do_you_want_to_close_without_saving);
				builder.setTitleRes(getContext(), R.string.translation_edit_menu_back_subtitle);

				builder.addItem(createSheetItem(R.id.translation_menu_save_draft, R.string.save_as_draft, R.color.lightish_blue));
				builder.addItem(createSheetItem(R.id.translation_menu_discard_and_exit, R.string.close_without_saving, R.color.lightish_blue));
				builder.addItem(createSheetItem(R.id.translation_menu_cancel, R.string.cancel, R.color.orange_red));
				break;
			default:
				break;
		}

		return true;
	}

	@Override
	public void onBottomSheetResult(int requestCode, int menuItem, Parcelable result) {
		super.onBottomSheetResult(requestCode, menuItem, result);

		// Cancel needs no handling, and both other choices finish as cancelled.
		if (menuItem == R.id.translation_menu_discard_and_exit) {
			finishActivity();
		} else if (menuItem == R.id.translation_menu_save_draft) {
			saveDraft();
			finishActivity();
		}
	}

	/**
	 * Leaves immediately when nothing changed, and otherwise asks what to do with the edits.
	 */
	private void handleBack() {

		if (!hasUnsavedChanges()) {
			finishActivity();
		} else {
			showBottomSheetWithRequestCode(0);
		}
	}

	private MXMBottomSheetItem createSheetItem(int id, int string, int color) {
		MXMBottomSheetItem item = new MXMBottomSheetItem(id, string, -1);
		item.setLayout(R.layout.crowd_bottomsheet_item);
		item.setTextColor(color);
		item.setFontType(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);

		return item;
	}

	/**
	 * The null check covers calls arriving after the fragment has left its activity.
	 */
	private void finishActivity() {
		if (getActivity() != null) {
			getActivity().setResult(Activity.RESULT_CANCELED);
			getActivity().finish();
		}
	}

	/**
	 * With null arguments, hasChangedLine returns true as soon as any line reports isChanged.
	 */
	private boolean hasUnsavedChanges() {
		return hasChangedLine(null, null);
	}

	private boolean hasChangedLine(EditTranslationLineWrapper wrapper, Editable currentline) {
		if (lines == null) {
			return false;
		}

		for (int i = 0; i < lines.size(); i++) {
			EditTranslationLineWrapper line = lines.get(i);

			if (line.isChanged()) {
				if (wrapper != null && currentline != null) {
					if (wrapper.equals(line) || line.lineKey.equals(wrapper.lineKey)) {
						String oldText = wrapper.text;
						if (oldText == null && currentline.toString().isEmpty()) {
							continue;
						}
						if (!currentline.toString().equals(oldText)) {
							return true;
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sends all lines, not only changed ones. The outcome returns as
	 * TranslationsService.ACTION_POST_TRANSLATION_RESULT to the onResume receiver.
	 */
	private void postTranslation() {
		Intent intent = new Intent(getContext(), TranslationsIntentService.class);
		intent.setAction("TranslationsService.ACTION_POST_TRANSLATION");
		intent.putExtra("TranslationsService.EXTRA_LANGUAGE_TO_FETCH", translationLanguage);
		intent.putExtra("TranslationsService.EXTRA_TRACK", (Parcelable) track);
		intent.putExtra("TranslationsService.EXTRA_TIME_SPENT", getForegroundTimeMillis(true));
		intent.putExtra("TranslationsService.EXTRA_LINES", getLinesList());
		getHostActivity().startService(intent);

		sendPending = false;
	}

	/**
	 * Lists the wrappers in key order 0..size-1, reading by key.
	 */
	private ArrayList<EditTranslationLineWrapper> getLinesList() {
		ArrayList<EditTranslationLineWrapper> values = new ArrayList<>();
		for (int i = 0; i < lines.size(); i++) {
			values.add(lines.get(i));
		}

		return values;
	}

	/**
	 * Rebuilds the lines from scratch and resets the counters. Timed lyrics are parsed with a
	 * subtitle length that falls back to the track length when it is -1; otherwise the lyrics are
	 * parsed as plain text. totalLineCount includes lines that are skipped afterwards.
	 */
	private LinkedHashMap<Integer, EditTranslationLineWrapper> buildLines() {

		translatedLineCount = 0;
		skippedLineCount = 0;
		totalLineCount = 0;

		LinkedHashMap<Integer, EditTranslationLineWrapper> lines = new LinkedHashMap<>();
		// Parse lyrics and translations.
		LyricsParser parser = new LyricsParser();
		ArrayList<MXMCoreTranslation.TranslationLine> existingTranslations = translation == null ?
				new ArrayList<MXMCoreTranslation.TranslationLine>() : translation.getTranslationLines();
		parser.setTranslations(existingTranslations);
		if (track.hasSubtitles()) {
			int subLength = lyrics.getSubtitleLength() != -1
					? lyrics.getSubtitleLength() : track.getTrackLength();

			parser.parse(lyrics.getBody(), subLength);
		} else {
			parser.parseText(lyrics.getBody(), false, false);
		}
		totalLineCount = parser.getLines().size();

		if (lineIndexMap != null) {
			lineIndexMap.clear();
		} else {
			lineIndexMap = new HashMap<>();
		}

		int line_index = 0;
		for (LyricsLine line : parser.getLines()) {

			// Empty lines and the "..." and "(end)" markers are not offered for translation; they
			// are counted as skipped.
			if (TextUtils.isEmpty(line.text) || line.text.equals("...") || line.text.equals("(end)")) {
				skippedLineCount++;
				continue;
			}

			MXMCoreTranslation.TranslationLine translationLine = null;

			// Try to find existing translation
			for (MXMCoreTranslation.TranslationLine t : existingTranslations) {
				// An existing entry is reused when its description equals the line's romanized
				// text and its snippet matches the line text, ignoring case. Otherwise a new
				// translatable entry is created.
				if (t.description.equals(line.romanizedText) && t.snippet.equalsIgnoreCase(line.text)) {
					translationLine = t;
					break;
				}
			}

			if (translationLine == null) {
				// New translation
				translationLine = new MXMCoreTranslation.TranslationLine();
				translationLine.canTranslate = true;
				translationLine.snippet = line.text;
			} else {
				// Translation exists!
				translatedLineCount += 1;
			}

			// score becomes the contiguous line index. Rejected lines from a post are matched back
			// by this value.
			translationLine.score = line_index;

			// For example, "la la" at indexes 2 and 5 gives {"la la": [2, 5]}.
			if (lineIndexMap.containsKey(line.text)) {
				lineIndexMap.get(line.text).add(translationLine.score);
			} else {
				ArrayList<Integer> indexes = new ArrayList<>();
				indexes.add(translationLine.score);
				lineIndexMap.put(line.text, indexes);
			}

			EditTranslationLineWrapper wrapper = new EditTranslationLineWrapper(line_index, line.text, translationLine, line);
			// An entry that cannot be translated is shown locked.
			wrapper.edited = !translationLine.canTranslate;
			lines.put(line_index, wrapper);

			line_index++;
		}

		return lines;
	}


	private void updateProgress(boolean animate) {
		// For example, 8 translated of 20 lines with 4 skipped gives 8/16*100 = 50. If every line
		// is skipped, 0/0 is NaN and Math.round gives 0. A percentage listed on the track for this
		// language replaces the computed one.
		int percentage = Math.round((float) translatedLineCount / (float) (totalLineCount - skippedLineCount) * 100);

		if (track.getTranslations() != null) {
			for (MXMTranslationsList.Translation current : track.getTranslations().getTranslations()) {
				if (current.toLanguage.equals(translationLanguage)) {
					percentage = Math.round(current.percentage * 100);
				}
			}
		}

		if (progressBar != null) {
			progressBar.setMax(100);

			if (!animate) {
				progressBar.setProgress(percentage);
			} else {
				// Animates from the bar's current value to the new one over 200 ms.
				ValueAnimator animator = ValueAnimator.ofInt(progressBar.getProgress(), percentage);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						progressBar.setProgress((int) valueAnimator.getAnimatedValue());
					}
				});
				animator.setDuration(200L);
				animator.start();
			}
		}
		if (percentageView != null) {
			// Formats with the default locale, for example "50%".
			percentageView.setText(String.format(Locale.getDefault(), "%d%%", percentage));
		}
	}

	/**
	 * A new adapter is attached rather than updating the old one, so every row, including the
	 * header, is created fresh for the new language.
	 */
	private void onTranslationFetched(String language) {
		lines = buildLines();

		adapter = new EditLinesAdapter(focusScrollCallback);
		adapter.setHasStableIds(false);
		adapter.setLines(lines);
		recyclerView.setAdapter(adapter);

		updateProgress(true);

		toLanguageView.setText(TranslationsHelper.getLanguageName(getContext(), language));
	}


	/**
	 * toggleSoftInput flips the keyboard state. Most callers call it while keyboardVisible is
	 * true, so it hides the keyboard.
	 */
	private void toggleKeyboard(Context context) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	private void showProgress(int text) {

		// Only one progress dialog is kept; an earlier one is dismissed before the new one shows.
		if (progressDialog != null && progressDialog.isAdded()) {
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialogFragment();
		progressDialog.setMessage(getString(text));
		progressDialog.show(getFragmentManager(), "TranslationProgressDialog");
	}

	/**
	 * Exceptions from dismissing are printed and ignored. The field is set to null only after a
	 * successful dismiss.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On success, the draft is cleared and the language is recorded as recent and current. The
	 * result carries the invalidate flag with RESULT_OK, and the reward screen starts. Both paths
	 * finish the activity.
	 */
	private void finishEditing(boolean success, MXMCrowdUser oldUser, MXMCrowdPostFeedback feedback) {
		Intent result = new Intent();
		if (success) {
			ShareUtils.clearTrackColumn(getContext(), track, "track_draft_translation");

			TranslationsHelper.addRecentLanguage(getContext(), translationLanguage);
			TranslationsHelper.setCurrentLanguage(translationLanguage, getContext());
			result.putExtra("TranslationEditActivity.EXTRA_RESULT_INVALIDATE", true);
			getActivity().setResult(Activity.RESULT_OK, result);

			CrowdRewardActivity.startRewardWithFeedback(getActivity(), CrowdMenuHelper.CrowdActionType.TRANSLATE, oldUser, feedback);
		} else {
			getActivity().setResult(Activity.RESULT_CANCELED);
		}
		getActivity().finish();
	}

	/**
	 * Passes the lyrics' language (null without lyrics) and the current target. The choice comes
	 * back through onActivityResult.
	 */
	private void openLanguageSelector() {

		String languageCode = lyrics != null ? lyrics.getLanguage() : null;

		ModelTrack modelTrack = new ModelTrack();
		modelTrack.setTrack(track);
		modelTrack.setLyrics(lyrics);
		modelTrack.setTranslation(translation);
		LanguageSelectionActivity.startLanguageSelection(TranslationEditFragment.this, languageCode, translationLanguage, modelTrack);
	}

	@SuppressLint("InflateParams")
	private void showErrorDialog(int icon, String message) {
		// Returns early when the view or context is gone, for example when a post result arrives
		// after the fragment has lost its view.
		if (getContentView() == null || getContext() == null) {
			return;
		}

		DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getContext());

		ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_translation_edit_error_dialog, null, false);

		((ImageView) viewGroup.findViewById(R.id.icon)).setImageResource(icon);
		TextView errorText = (TextView) viewGroup.findViewById(R.id.text);
		errorText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
		errorText.setText(message);

		builder.setView(viewGroup);
		// The single button only closes the dialog.
		builder.setPositiveButton(R.string.fragment_edit_translation_error_dialog_cta, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		});

		builder.show();
	}

	private void setTargetLanguage(String language) {
		Language lang = ConfigManager.getLanguage(language);
		// A romanized language that cannot edit the lyrics' language is refused, leaving null so
		// bindLines opens the picker. Without lyrics, no check is made and the language is kept.
		translationLanguage = lang != null && lang.isRomanized() && lyrics != null && !lang.canEdit(lyrics.getLanguage()) ? null : language;
	}

	/**
	 * A retained, indeterminate spinner that a touch outside does not cancel. setMessage must be
	 * called before show, because onCreateDialog reads the message.
	 */
	public static class ProgressDialogFragment extends BaseDialogFragment {
		private String message;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setCancelable(true);
			setRetainInstance(true);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());

			dialog.setMessage(message);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			return dialog;
		}

		@Override
		public void onDestroyView() {
			// Clears the dialog's dismiss message only while the fragment is being removed.
			if (getDialog() != null && isRemoving()) {
				getDialog().setDismissMessage(null);
			}
			super.onDestroyView();
		}

		public void setMessage(String text) {
			this.message = text;
		}
	}

	interface FocusScrollCallback {
		void onScrollRequested(int position, boolean focus);
	}

	/**
	 * Every animate call returns false, so no animation is ever scheduled and changes appear at
	 * once. Reusing updated holders keeps the focused edit field in the same view.
	 */
	static class NoAnimationItemAnimator extends RecyclerView.ItemAnimator {
		private NoAnimationItemAnimator() {
		}

		@Override
		public void runPendingAnimations() {

		}

		@Override
		public boolean animateDisappearance(RecyclerView.ViewHolder viewHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public boolean animateAppearance(RecyclerView.ViewHolder viewHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public boolean animatePersistence(RecyclerView.ViewHolder viewHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, ItemHolderInfo preLayoutInfo, ItemHolderInfo postLayoutInfo) {
			return false;
		}

		@Override
		public void endAnimation(RecyclerView.ViewHolder item) {

		}

		@Override
		public void endAnimations() {

		}

		@Override
		public boolean isRunning() {
			return false;
		}

		@Override
		public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
			return true;
		}
	}

	/**
	 * The only work is applying the regular font to the header message.
	 */
	static class HeaderViewHolder extends RecyclerView.ViewHolder {


		HeaderViewHolder(View itemView) {
			super(itemView);

			((TextView) itemView.findViewById(R.id.message)).setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(itemView.getContext()));
		}

	}

	static class FocusLinearLayoutManager extends LinearLayoutManager {

		private LineSmoothScroller smoothScroller;

		FocusLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
			super(context, orientation, reverseLayout);

			smoothScroller = new LineSmoothScroller(context);
		}

		/**
		 * Scrolls the smallest distance that shows the whole child plus a medium margin below it,
		 * and ignores the requested rect. With parent bounds 0..1000 and a child at top 900,
		 * height 200 and margin 16, the bottom is 1116, so it scrolls down min(116, 900) = 116. A
		 * child at top -50 scrolls up 50. It returns true only when it scrolled.
		 */
		@Override
		public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate) {
			int parentTop = getPaddingTop();
			int parentBottom = getHeight() - getPaddingBottom();

			int childTop = child.getTop();
			int childBottom = childTop + child.getHeight() + child.getResources().getDimensionPixelSize(R.dimen.margin_medium);

			int scrollDistance = Math.min(0, childTop - parentTop);
			int scrollDistance1 = Math.max(0, childBottom - parentBottom);
			scrollDistance = scrollDistance == 0 ? Math.min(scrollDistance1, childTop - parentTop) : scrollDistance;

			if (scrollDistance != 0) {
				if (immediate) {
					parent.scrollBy(0, scrollDistance);
				} else {
					parent.smoothScrollBy(0, scrollDistance);
				}
				return true;
			}

			return false;
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
			if (smoothScroller != null) {
				smoothScroller.setTargetPosition(position);
				startSmoothScroll(smoothScroller);
			}
		}

		class LineSmoothScroller extends LinearSmoothScroller {
			private Context context;

			LineSmoothScroller(Context contextParam) {
				super(contextParam);
				this.context = contextParam;
			}

			@Override
			protected int calculateTimeForDeceleration(int dx) {
				// Never shorter than 200 ms, however short the distance.
				return Math.max(200, (int) Math.ceil((float) Math.abs(dx) * this.calculateSpeedPerPixel(context.getResources().getDisplayMetrics())));
			}

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				if (getChildCount() == 0) {
					return null;
				} else {
					// Points toward the start when the target comes before the first attached
					// child, with the comparison inverted for a reversed layout. There is no
					// vector while no child is attached.
					boolean towardsStart = targetPosition < FocusLinearLayoutManager.this.getPosition(FocusLinearLayoutManager.this.getChildAt(0)) != FocusLinearLayoutManager.this.getReverseLayout();
					int firstNodeIndex = towardsStart ? -1 : 1;
					return FocusLinearLayoutManager.this.getOrientation() == HORIZONTAL ? new PointF((float) firstNodeIndex, 0.0F) : new PointF(0.0F, (float) firstNodeIndex);
				}
			}

			@Override
			protected int getVerticalSnapPreference() {
				// The target row is aligned to the bottom edge of the list.
				return SNAP_TO_END;
			}
		}
	}

	private void logEvent(String eventName) {
		logEvent(eventName, null, true);
	}

	private void logEvent(String eventName, Bundle data) {
		logEvent(eventName, data, true);
	}

	/**
	 * Every event carries the entry source and placement strings. trackActivity is false only for
	 * the per-line rejection events.
	 */
	private void logEvent(String eventName, Bundle trackedBundle, boolean trackActivity) {

		if (trackedBundle == null) {
			trackedBundle = new Bundle();
		}

		trackedBundle.putString("source", source.string);
		trackedBundle.putString("context", placement.string);

		AnalyticsHelper.sendEvent(eventName, trackedBundle);
		if (trackActivity) {
			AnalyticsHelper.trackEvent(getActivity(), eventName);
		}
	}
}
