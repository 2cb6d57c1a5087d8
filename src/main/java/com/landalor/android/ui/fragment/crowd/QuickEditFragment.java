/*
 * Lets the user edit one line of synced lyrics, both its text and its timestamp. ensureContentView
 * reads the entry at lineIndex from a JSON array whose objects hold text in "x" and a
 * "seconds.hundredths" stamp in "t". It fills an edit field and an MM:SS:hh timer, and the timer
 * opens a picker dialog that limits new times to after the previous line and before the track end.
 * A playback service bound in onStart is seeked and paused so the picked time can be heard. Done
 * stays disabled until the text or the time differs from the original, then returns the new values
 * as the activity result and finishes the activity.
 */
package com.landalor.android.ui.fragment.crowd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.Arrays;
import java.util.HashMap;

import app.ui.ActionBarCompat;
import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.ColorUtils;
import app.ui.CrowdLyricsActivity;
import app.ui.DialogBuilder;
import app.ui.EditTextWithLineSpacing;
import app.ui.IMediaPlaybackService;
import app.ui.SpacedTextView;
import app.ui.SpotifyHelper;
import app.ui.ViewUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * QuickEditFragment class.
 */
public class QuickEditFragment extends MXMFragment {

    /**
     * Argument key for the track length in milliseconds; that length sets the highest selectable
     * minute and the exclusive upper limit for picked times.
     */
    public static String DURATION_KEY = "duration";
    /**
     * Change flags by source: key 0 is the lyric text and key 1 is the timestamp; updateDoneButton
     * ORs the two to decide whether Done is enabled.
     */
    private HashMap<Integer, Boolean> changedFlags = new HashMap<Integer, Boolean>();
    private String lyricsBodyJson;
    private long trackDuration;
    private EditTextWithLineSpacing lyricsLineEditText;
    private String originalLyricsText;
    private SpacedTextView fullEditTextView;
    private String newLineText;
    private SpacedTextView timerTextView;
    /**
     * Set only when the picker dialog is confirmed, in the same "seconds.hundredths" form as "t"
     * (e.g. "83.45"); while null, doneClickListener treats the time as unchanged.
     */
    private String newSyncTime;
    /**
     * Holds the formatted MM:SS:hh text rather than the raw stamp, so it can be compared directly
     * with updateTimerText output.
     */
    private String originalSyncTime;
    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;
    private NumberPicker hundredthsPicker;
    private SpotifyHelper.PlaybackBinding serviceBinding;
    protected IMediaPlaybackService syncService;
    /**
     * Raw "t" value of the edited line; besides seeding the timer it is the position the service
     * seeks to on connect.
     */
    private String originalTimestamp;
    private String[] minutesValues;
    /**
     * Picked time in milliseconds, recomputed from the three pickers by seekToPickedTime.
     */
    private long selectedTimeMs;
    /**
     * Lower bound in hundredths of a second: the previous line's stamp plus 10 hundredths; it
     * stays 0 for the first line, so any time above zero passes.
     */
    private long previousLineTime;
    private View listenPreviewButton;
    private SpacedTextView doneButton;
    /**
     * Index 0 holds hundredths, 1 seconds and 2 minutes; maxTimeParts uses the same layout for the
     * track duration.
     */
    private int[] currentTimeParts;
    private int[] maxTimeParts;
    private String[] secondsValues;
    private String[] hundredthsValues;
    private int lineIndex;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CrowdLyricsActivity.LyricsEventType referrer = null;
        boolean fromFloating = false;
        if (getArguments() != null) {
            lyricsBodyJson = getArguments().getString("resynced_lyrics_body");
            lineIndex = getArguments().getInt("current_line");
            trackDuration = getArguments().getLong(DURATION_KEY);
            referrer = (CrowdLyricsActivity.LyricsEventType) getArguments().getSerializable(SyncFragment.SOURCE_KEY);
            fromFloating = getArguments().getBoolean("from_floating");
        }
        // Both keys are seeded because updateDoneButton unboxes the other key's value, which would
        // fail on a missing entry.
        changedFlags.put(0, false);
        changedFlags.put(1, false);
        // Track Analytics
        Bundle param = new Bundle();
        // The source parameter is only added when a referrer was passed; the context is always
        // either "floating" or "player".
        if (referrer != null) {
            param.putString("source", referrer.getEventString());
        }
        param.putString("context", fromFloating ? "floating" : "player");
        AnalyticsHelper.trackEvent(getActivity(), "i:edit_lyrics.inline.showed");
        AnalyticsHelper.sendEvent("edit_lyrics_inline_showed", param);
    }

    /**
     * Splits a "seconds.hundredths" stamp into currentTimeParts and shows it as MM:SS:hh, e.g.
     * "83.45" gives 1 minute, 23 seconds, 45 hundredths and "01:23:45", which is also returned for
     * comparison.
     */
    private String updateTimerText(String currentSyncTime) {
        // The dot is escaped because split takes a regular expression, where a bare "." would
        // match every character.
        String fullValue[] = currentSyncTime.split("\\.");
        int seconds = Integer.valueOf(fullValue[0]);
        currentTimeParts[2] = seconds / 60;
        currentTimeParts[1] = seconds % 60;
        currentTimeParts[0] = Integer.valueOf(fullValue[1]);
        String formattedText = formatTwoDigits(currentTimeParts[2]) + ":" + formatTwoDigits(currentTimeParts[1])
                                 + ":" + formatTwoDigits(currentTimeParts[0]);
        timerTextView.setText(formattedText);
        return formattedText;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new MXMFragment.Builder().withLayout(R.layout.fragment_quick_edit)
                .build(getActivity(), container);
    }

    /**
     * Builds the custom action bar with a Done button, wires the full-edit and timer views, then
     * loads the line's text and time from the JSON before attaching the text watcher.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();
        // inflating the custom action bar view and setting up the done button
        Context context = getView().getContext();
        final View actionBarView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_quick_edit_actionbar_layout, null);
        ((SpacedTextView) actionBarView.findViewById(R.id.action_bar_title_tv)).setText(context.getString(R.string.quick_edit));
        doneButton = (SpacedTextView) actionBarView.findViewById(R.id.done_button_tv);
        // Done starts disabled with no click listener; only updateDoneButton enables it once
        // something changes.
        doneButton.setEnabled(false);

        ActionBarCompat supportBarCompat = getSupportActionBarCompat();
        if (supportBarCompat != null) {
            supportBarCompat.setCustomView(actionBarView);
            supportBarCompat.setDisplayShowCustomEnabled(true);
            supportBarCompat.setDisplayShowTitleEnabled(false);
            supportBarCompat.setDisplayHomeAsUpEnabled(true);
        }

        lyricsLineEditText = (EditTextWithLineSpacing) getContentView().findViewById(R.id.lyrics_line_et);
        fullEditTextView = (SpacedTextView) getContentView().findViewById(R.id.full_edit_tv);
        timerTextView = (SpacedTextView) getContentView().findViewById(R.id.timer_tv);
        int cornerRadius = (int) (ViewUtils.dpToPx(5.0F, getContext()));
        int borderColor = ColorUtils.getColorCompat(getContext(), R.color.white_10a);
        int backgroundColor = ViewUtils.withAlpha(ColorUtils.getColorCompat(getContext(), R.color.blue_with_a_hint_of_purple), 0.1f);
        Drawable drawable = ViewUtils.createRoundedDrawable(backgroundColor, borderColor, cornerRadius);
        ViewUtils.setBackgroundCompat(fullEditTextView, drawable);
        fullEditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent();
                // Result code 0 asks the caller to open the full editor instead, while Done sends
                // 1.
                intent.putExtra("action_quick_edit", 0);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        });
        Drawable drawable2 = ViewUtils.createRoundedDrawable(backgroundColor, borderColor, cornerRadius);
        ViewUtils.setBackgroundCompat(timerTextView, drawable2);
        timerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.sync_edit_time_picker_dialog, null);
                minutesPicker = (NumberPicker) view.findViewById(R.id.number_picker_minutes);
                minutesPicker.setMinValue(0);
                // Display from previousline to total duration
                int previousSSLines = (int) (previousLineTime / 6000L);
                // The minute list runs from the previous line's minute to the track's last minute,
                // e.g. 1 to 3 gives "01","02","03", so picker index 0 stands for minute 1.
                minutesValues = new String[maxTimeParts[2] - previousSSLines + 1];
                for (int i = previousSSLines; i <= maxTimeParts[2]; i++) {
                    minutesValues[i - previousSSLines] = formatTwoDigits(i);
                }
                minutesPicker.setMaxValue(minutesValues.length - 1);
                minutesPicker.setDisplayedValues(minutesValues);
                // The displayed minutes are offset from the picker index, so the current minute is
                // found by its text rather than used as the index.
                int currentValue = Arrays.asList(minutesValues).indexOf(formatTwoDigits(currentTimeParts[2]));
                minutesPicker.setValue(currentValue);
                minutesPicker.setOnValueChangedListener(pickerChangeListener);

                secondsPicker = (NumberPicker) view.findViewById(R.id.number_picker_seconds);
                secondsPicker.setMinValue(0);
                // Seconds always list 0 to 59 and hundredths 0 to 99; the real bounds are enforced
                // afterwards by isTimeInRange.
                secondsValues = new String[60];
                for (int i = 0; i < 60; i++) {
                    secondsValues[i] = formatTwoDigits(i);
                }
                secondsPicker.setMaxValue(secondsValues.length - 1);
                secondsPicker.setDisplayedValues(secondsValues);
                currentValue = Arrays.asList(secondsValues).indexOf(formatTwoDigits(currentTimeParts[1]));
                secondsPicker.setValue(currentValue);
                secondsPicker.setOnValueChangedListener(pickerChangeListener);

                hundredthsPicker = (NumberPicker) view.findViewById(R.id.number_picker_hundredths);
                hundredthsPicker.setMinValue(0);
                hundredthsValues = new String[100];
                for (int i = 0; i < 100; i++) {
                    hundredthsValues[i] = formatTwoDigits(i);
                }
                hundredthsPicker.setMaxValue(hundredthsValues.length - 1);
                hundredthsPicker.setDisplayedValues(hundredthsValues);
                currentValue = Arrays.asList(hundredthsValues).indexOf(formatTwoDigits(currentTimeParts[0]));
                hundredthsPicker.setValue(currentValue);
                hundredthsPicker.setOnValueChangedListener(pickerChangeListener);

                listenPreviewButton = view.findViewById(R.id.listen_preview_button);
                listenPreviewButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Preview seeks playback to the picked time and pauses there without
                        // committing it.
                        seekToPickedTime();
                    }
                });
                final DialogBuilder dialog = new DialogBuilder.AlertDialogBuilder(timerTextView.getContext())
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                seekToPickedTime();
                                // Turns milliseconds back into a stamp, e.g. 83450 ms gives 83
                                // seconds and 450 / 10 = 45 hundredths, so "83.45".
                                int realValue = (int) (selectedTimeMs / 1000);
                                // milliseconds to hundredths, always two digits
                                int remainValue = (int) (selectedTimeMs % 1000) / 10;
                                newSyncTime = realValue + "." + formatTwoDigits(remainValue);
                                // The change flag compares formatted text, so confirming the
                                // original time again leaves the time marked unchanged.
                                boolean changed = !(updateTimerText(newSyncTime).equals(originalSyncTime));
                                updateDoneButton(changed, 1);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).create();
                // Tints both dialog buttons in the accent color once the dialog is showing.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(final DialogInterface dialogInterface) {
                        int colorReference = ColorUtils.getColorCompat(dialog.getContext(), R.color.blue_with_a_hint_of_purple);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorReference);
                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorReference);
                    }
                });
                dialog.show();
            }
        });
        //Extracting the original data from the synced lyrics
        try {
            JSONArray jarray = new JSONArray(lyricsBodyJson);
            JSONObject jObject = (JSONObject) jarray.get(lineIndex);
            originalLyricsText = jObject.getString("x");
            originalTimestamp = jObject.getString("t");
            // The array is created before updateTimerText, which writes into it.
            currentTimeParts = new int[3];
            originalSyncTime = updateTimerText(originalTimestamp);
            // The previous line's stamp sets the earliest time the picker accepts.
            if (lineIndex > 0) {
                jObject = (JSONObject) jarray.get(lineIndex - 1);
                String previousLineTimetamp = jObject.getString("t");
                String previousLineTimeParts[] = previousLineTimetamp.split("\\.");
                // E.g. previous "42.30" gives 42 * 100 + 30 + 10 = 4240 hundredths, so the new
                // time must be later than 42.40 seconds.
                previousLineTime = Integer.valueOf(previousLineTimeParts[0]) * 100 + Integer.valueOf(previousLineTimeParts[1]) + 10;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Splits the duration in milliseconds, e.g. 215380 gives 3 minutes, (215380 - 180000) /
        // 1000 = 35 seconds and (215380 - 180000 - 35000) / 10 = 38 hundredths.
        maxTimeParts = new int[3];
        maxTimeParts[2] = (int) (trackDuration / 60000L);
        maxTimeParts[1] = (int) ((trackDuration - maxTimeParts[2] * 60000) / 1000L);
        maxTimeParts[0] = (int) ((trackDuration - maxTimeParts[2] * 60 * 1000 - maxTimeParts[1] * 1000) / 10L);

        // Updating lyricsLineEditText
        lyricsLineEditText.setText(originalLyricsText);
        // listening for changes in lyricsLineEditText
        lyricsLineEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit is compared with the original text, so typing the original back
                // disables Done again if the time is unchanged.
                boolean changed = !s.toString().equals(originalLyricsText);
                updateDoneButton(changed, 0);
            }
        });
    }

    private View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Sends the result only when the time was confirmed or the text differs; unchanged
            // text goes out as null.
            final boolean lyricsChanged = !lyricsLineEditText.getText().toString().equals(originalLyricsText);
            if (newSyncTime != null || lyricsChanged) {
                newLineText = lyricsChanged ? lyricsLineEditText.getText().toString() : null;
                Intent intent = new Intent();
                // Code 1 marks a quick-edit result; new_sync_time and new_line_text carry the
                // values or null.
                intent.putExtra("action_quick_edit", 1);
                intent.putExtra("new_sync_time", newSyncTime);
                intent.putExtra("new_line_text", newLineText);
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Stores the flag for one source and enables Done if either source has changed.
     */
    private void updateDoneButton(boolean changed, int index) {
        changedFlags.put(index, changed);
        switch (index) {
            case 0:
                changed |= changedFlags.get(1);
                break;
            case 1:
                changed |= changedFlags.get(0);
                break;
        }
        // update done button
        if (doneButton.isEnabled() != changed) {
            doneButton.setOnClickListener(changed ? doneClickListener : null);
            doneButton.setEnabled(changed);
            doneButton.animate().alpha(changed ? 1f : 0.4f).start();
        }
    }

    private void seekToPickedTime() {
        // Minutes come from the displayed text, not the index, e.g. "01", 23 and 45 give 60000 +
        // 23000 + 450 = 83450 ms.
        selectedTimeMs = Integer.valueOf(minutesValues[minutesPicker.getValue()]) * 60 * 1000 + secondsPicker.getValue() * 1000 + hundredthsPicker.getValue() * 10;
        try {
            // Without a connected service only selectedTimeMs is updated and no seek happens;
            // remote failures are swallowed.
            if (syncService != null) {
                syncService.seekTo(selectedTimeMs);
                syncService.pauseMusic();
            }
        } catch (RemoteException ignore) {

        }
    }

    private NumberPicker.OnValueChangeListener pickerChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
            // An out-of-range value is rolled back to oldVal, and the listener is detached around
            // the rollback so the restore isn't checked again as a user change.
            if (!(isTimeInRange(newVal, picker))) {
                picker.setOnValueChangedListener(null);
                picker.setValue(oldVal);
                picker.setOnValueChangedListener(this);
            }
        }
    };

    /**
     * Combines the new value of the changed picker with the current values of the other two and
     * checks the result against both bounds.
     */
    private boolean isTimeInRange(final int newVal, final NumberPicker picker) {
        int currentMS = newVal;
        int currentSS = 0, currentMM = 0;
        if (picker.equals(minutesPicker)) {
            // For the minute picker the index is mapped through minutesValues, since index 0 is
            // the previous line's minute rather than zero.
            currentMM = Integer.valueOf(minutesValues[newVal]);
            currentSS = secondsPicker.getValue();
            currentMS = hundredthsPicker.getValue();
        } else if (picker.equals(secondsPicker)) {
            currentMM = Integer.valueOf(minutesValues[minutesPicker.getValue()]);
            currentSS = newVal;
            currentMS = hundredthsPicker.getValue();
        } else {
            currentMM = Integer.valueOf(minutesValues[minutesPicker.getValue()]);
            currentSS = secondsPicker.getValue();
            currentMS = newVal;
        }
        // Everything is in hundredths, matching previousLineTime; trackDuration / 10 turns
        // milliseconds into hundredths, e.g. 215380 gives 21538.
        long currTime = currentMM * 60 * 100 + currentSS * 100 + currentMS;
        // Both bounds are strict: a time equal to the previous-line limit or to the track end is
        // rejected.
        return ((currTime > previousLineTime) && ((currTime) < (trackDuration / 10)));
    }

    private String formatTwoDigits(int num) {
        return String.format("%02d", num);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference once the view is destroyed.
        lyricsLineEditText = null;
    }

    /**
     * The extras become the fragment arguments that onCreate reads.
     */
    public static QuickEditFragment newInstance(final Bundle extras) {
        QuickEditFragment fragment = new QuickEditFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // bind to the SpotifyHelper
        try {
            // Any earlier binding is released before binding again, so only one binding is kept;
            // bind failures are ignored.
            if (serviceBinding != null) {
                SpotifyHelper.unbind(serviceBinding);
            }
            serviceBinding = SpotifyHelper.bindToService(getActivity(),
                    new SyncServiceConnection());
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pauses playback and unbinds when the fragment goes away, then clears syncService so no
        // later call reaches the service.
        try {
            if (syncService != null) {
                syncService.pause();
            }
        } catch (RemoteException ignored) {
        }
        // unbind from the SpotifyHelper
        SpotifyHelper.unbind(serviceBinding);
        syncService = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sync mode is switched off whenever the fragment pauses, and switched on again only by a
        // new connection.
        try {
            if (syncService != null) {
                syncService.setSyncMode(false);
            }
        } catch (RemoteException ignored) {
        }
    }

    /**
     * SyncServiceConnection class.
     */
    class SyncServiceConnection implements ServiceConnection {

        private SyncServiceConnection() {
        }

        @Override
        public void onServiceConnected(final ComponentName name,
                                       final IBinder service) {
            // On connect, turns on sync mode, jumps to the line's original time and pauses there.
            syncService = IMediaPlaybackService.Stub.asInterface(service);
            try {
                syncService.setSyncMode(true);
                if (originalTimestamp != null) {
                    // The stamp is read as seconds, e.g. "83.45" gives 83450 ms.
                    syncService.seekTo((long) (Float.valueOf(originalTimestamp) * 1000));
                }
                syncService.pauseMusic();
            } catch (RemoteException ignore) {
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            try {
                if (syncService != null) {
                    syncService.setSyncMode(false);
                }
            } catch (RemoteException ignored) {
            }
            syncService = null;
        }
    }
}
