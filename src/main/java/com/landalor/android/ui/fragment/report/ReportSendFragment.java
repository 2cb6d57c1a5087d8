/*
 * Base screen of the report flow that shows what is being reported, collects an optional comment
 * and sends the report off the main thread. onCreate puts the send title and icon on the shared
 * menuType, using the subclass hooks getReportTitle and getIconResource. bindViews fills the
 * summary views from menuType, wires the send button and the keyboard listener, then calls
 * onPrepareSend. Tapping send stores the comment on menuType and runs SendTask. SendTask calls the
 * subclass's performSend in the background and, if isResultOk accepts the result, shows
 * ReportFeedbackFragment and logs the completion. buildPayload, getLyricsTaskId and
 * getReportDescription are helpers that subclasses use to build the request.
 */
package com.landalor.android.ui.fragment.report;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.landalor.android.model.MXMTurkey;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.AsyncTaskUtils;
import app.ui.ColorUtils;
import app.ui.EditTextWithLineSpacing;
import app.ui.KeyboardLayout;
import app.ui.RequestPriority;
import app.ui.SpacedTextView;
import app.ui.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the icon, the title, a preparation step, the send call and the check on its
 * result. The root layout must be a KeyboardLayout, because bindViews casts the root view to it.
 */
public abstract class ReportSendFragment extends ReportFragment implements KeyboardLayout.SoftKeyboardListener {

    /**
     * Holds the user's comment, which is copied into menuType only when send is tapped.
     */
    EditTextWithLineSpacing editText;
    LinearLayout sendContainer;
    protected ImageView imageView;
    /**
     * Overlay faded to 0.3 alpha while the soft keyboard is shown and back to full alpha when it
     * hides.
     */
    private View alphaLayout;
    /**
     * The root view itself, cast in bindViews. It reports keyboard visibility to this fragment and
     * is what closeKeyboard asks to hide the keyboard.
     */
    KeyboardLayout keyboardLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass hooks run during onCreate, before any view is bound, so getReportTitle and
        // getIconResource must not depend on views.
        menuType.setSendTitle(StringHelper.capitalize(getReportTitle()));
        menuType.setSendIcon(getIconResource());

    }


    /**
     * Builds a form-style string "name=URL-encoded JSON array" with one object per line in
     * menuType's selected lines. With useReportsList true, the key is reports_list and each object
     * carries the line text, the romanized text under "translation" and the translation under
     * "translation_id" when non-blank, the feedback type, the translation language, the
     * description and the track id. With false, the key is selected_text and each object has only
     * snippet and position. For example, two selected lines with false give selected_text=
     * followed by the encoded form of [{"snippet":…,"position":…},{…}]. No selected lines give an
     * encoded empty array.
     */
    protected String buildPayload(boolean useReportsList) {
        String listName = useReportsList ? "reports_list" : "selected_text";
        ArrayList<LyricsLine> selectedLines = menuType.getSelectedLines();
        JSONArray snippetsArray = new JSONArray();
        JSONObject snippetObject;
        try {
            for (LyricsLine selectedLine : selectedLines) {
                snippetObject = new JSONObject();
                snippetObject.put("snippet", selectedLine.text);
                if (useReportsList) {
                    if (!StringHelper.isBlank(selectedLine.romanizedText)) {
                        snippetObject.put("translation",
                                selectedLine.romanizedText);
                    }
                    if (!StringHelper.isBlank(selectedLine.translation)) {
                        snippetObject.put("translation_id",
                                selectedLine.translation);
                    }
                    snippetObject.put("feedback_type",
                            menuType.getFeedbackType());
                    // getTrack().getTranslation() is dereferenced without a null check, so the
                    // reports_list form expects the track to have a translation.
                    snippetObject.put("selected_language", getTrack()
                            .getTranslation().getLanguage());

                    snippetObject.put("description", menuType.getDescription());
                    snippetObject.put("track_id", getCoreTrack().getTrackId());
                } else {
                    snippetObject.put("position", selectedLine.lineNumber);
                }
                snippetsArray.put(snippetObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String payload = listName + "=" + StringHelper.urlEncode(snippetsArray.toString());

        return payload;

    }

    @Override
    protected void bindViews(View rootView) {
        // Without menuType nothing is bound. editText, sendContainer and keyboardLayout then stay
        // null, and closeKeyboard and onKeyboardShown rely on them.
        if (menuType == null) return;

        SpacedTextView trackNameTextView = (SpacedTextView) rootView
                .findViewById(R.id.track_name_tv);
        SpacedTextView artistNameTextView = (SpacedTextView) rootView
                .findViewById(R.id.track_artist_tv);
        String trackName = menuType.getTrackName();
        trackNameTextView.setText(trackName);
        String artistName = menuType.getArtistName();
        artistNameTextView.setText(artistName);

        /**
         * Set the adequate image
         */
        imageView = (ImageView) rootView.findViewById(R.id.image_view);
        // A zero resource leaves whatever image the layout already shows.
        int imageRes = menuType.getImageRes();
        if (imageRes != 0) imageView.setImageDrawable(ColorUtils.getDrawable(getContext(), imageRes));
        SpacedTextView mistakeTypeSpacedTextView = (SpacedTextView) rootView
                .findViewById(R.id.mistake_type_tv);
        mistakeTypeSpacedTextView.setText(menuType.getMistakeType());
        int lines = getSelectedLineCount();
        String mistakeTypeDescriptionText;
        // With no selected lines, the generic reporting text is shown. Otherwise the count picks
        // the plural form and is also filled into it, e.g. 3 lines select the form for 3 and
        // insert 3.
        if (lines == 0) {
            mistakeTypeDescriptionText = getString(R.string.you_are_reporting);
        } else {
            mistakeTypeDescriptionText = getResources().getQuantityString(
                    R.plurals.your_are_reporting_lines, lines, lines);
        }
        SpacedTextView mistakeTypeDescriptionSpacedTextView = (SpacedTextView) rootView
                .findViewById(R.id.selected_lines_tv);
        mistakeTypeDescriptionSpacedTextView.setText(mistakeTypeDescriptionText);
        SpacedTextView mistakeSpacedTextView = (SpacedTextView) rootView
                .findViewById(R.id.mistake_tv);
        mistakeSpacedTextView.setText(menuType.getMistake());
        SpacedTextView mistakeDescriptionSpacedTextView = (SpacedTextView) rootView
                .findViewById(R.id.mistake_description_tv);
        mistakeDescriptionSpacedTextView.setText(menuType
                .getMistakeDescription());

        editText = (EditTextWithLineSpacing) rootView
                .findViewById(R.id.edit_text);
        /**
         * Tint the edit text background
         */
        Drawable editTextBackground = editText.getBackground();
        // mutate() gives this EditText its own drawable state, so the grey filter does not tint
        // other views that share the same background drawable.
        editTextBackground.mutate().setColorFilter(
                ColorUtils.getColor(getReportActivity(), R.color.cool_grey_two),
                PorterDuff.Mode.SRC_ATOP);
        /**
         * Handling send button
         */
        sendContainer = (LinearLayout) rootView
                .findViewById(R.id.send_report_container);
        // The order matters here. The keyboard is closed and the comment saved to menuType before
        // startSend, because performSend reads it through getReportDescription. Then the button
        // switches to the sending text and progress bar, and the click listener is removed so a
        // second tap cannot start another send.
        sendContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeKeyboard();
                menuType.setComment(editText.getText().toString());
                startSend();
                SpacedTextView button = (SpacedTextView) rootView
                        .findViewById(R.id.send_button_tv);
                String sendingString = getString(R.string.sending);
                button.setText(sendingString);
                View progressBar = rootView
                        .findViewById(R.id.send_button_pb);
                progressBar
                        .setVisibility(View.VISIBLE);
                sendContainer.setOnClickListener(null);
                sendContainer.setBackgroundColor(ColorUtils.getColor(getContext(),
                        R.color.cool_grey_three));

            }

        });
        // Gives press feedback only: the pressed colour on down and the normal colour on up.
        // Returning false leaves the event to the view, so the click listener still fires.
        sendContainer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendContainer
                                .setBackgroundColor(ColorUtils.getColor(getContext(),
                                        R.color.pinkish_orange_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        sendContainer
                                .setBackgroundColor(ColorUtils.getColor(getContext(),
                                        R.color.pinkish_orange));
                        break;
                }
                return false;
            }
        });
        alphaLayout = rootView.findViewById(R.id.alpha_layout);
        // This cast requires the root of fragment_report_send to be a KeyboardLayout.
        keyboardLayout = (KeyboardLayout) rootView;
        keyboardLayout.setOnSoftKeyboardVisibilityChangeListener(this);
        // Runs last so that subclasses can adjust views that are already bound, such as imageView.
        onPrepareSend();
    }

    /**
     * Drives the "you are reporting" text in bindViews. It is protected, so a subclass can change
     * the count shown.
     */
    protected int getSelectedLineCount() {

        return menuType.getSelectedLines().size();
    }

    protected abstract int getIconResource();

    protected abstract void onPrepareSend();

    protected abstract String getReportTitle();

    @Override
    protected int getRootLayoutId() {
        return R.layout.fragment_report_send;
    }

    @Override
    protected String getTitle() {
        return null;
    }

    @Override
    public boolean onBackPressed() {
        // A back press first closes an open keyboard and is consumed. Only when the keyboard is
        // already closed does back go to the parent handling.
        if (closeKeyboard()) {
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * Returns true only when the keyboard was open and has been asked to hide.
     */
    private boolean closeKeyboard() {
        if (keyboardLayout.isKeyboardOpen()) {
            keyboardLayout.hideKeyboard();
            return true;
        }
        return false;
    }


    @Override
    public void onKeyboardShown() {
        // Fades the overlay and, once the fade starts, scrolls the ScrollView to the bottom so the
        // comment field and send button stay in view above the keyboard.
        alphaLayout.animate().setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }).alpha(0.3f);
    }

    @Override
    public void onKeyboardHidden() {

        alphaLayout.animate().alpha(1f);
    }

    /**
     * An AsyncTask can execute only once, so every send creates a fresh SendTask.
     */
    protected void startSend() {
        SendTask sendTask = new SendTask();
        AsyncTaskUtils.executeOnThreadPool(sendTask);
    }

    /**
     * Runs performSend off the main thread and handles its result back on the main thread in
     * onPostExecute.
     */
    class SendTask extends AsyncTask<Void, Void, Object> {

        private SendTask() {
        }

        @Override
        protected Object doInBackground(Void... params) {
            return executeSend(params);

        }

        protected Object executeSend(Void... params) {
            Thread currentThread = Thread.currentThread();
            // Renames the pool thread, e.g. "AsyncTask -
            // com.landalor.android.ui.fragment.report.ReportSendFragment$SendTask". The name is
            // not restored afterwards.
            currentThread.setName("AsyncTask - " + getClass().getName());
            Object result = performSend();
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // Check if response is positive
            if (isResultOk(result)) {
                // The feedback screen is shown whenever isResultOk passes. Analytics and RESULT_OK
                // also need the host activity to still be attached.
                showFragment(new ReportFeedbackFragment());
                if (getReportActivity() != null) {
                    // Analytics
                    if (shouldTrackDone()) {
                        Bundle extras = new Bundle();
                        extras.putString("source", getReportActivity()
                                .getSource());
                        extras.putString("context", getReportActivity()
                                .getContextName());
                        extras.putString("category", menuType.getCategory());
                        extras.putString("feedback_type",
                                menuType.getFeedbackType());
                        // with_comment is 1 when menuType's description is non-blank and 0
                        // otherwise.
                        extras.putByte(
                                "with_comment",
                                (byte) (StringHelper.isBlank(menuType
                                        .getDescription()) ? 0 : 1));

                        AnalyticsHelper.logBundleEvent("report_done", extras);
                        // Logs two stat events: a general one and one suffixed with the category,
                        // e.g. category "lyrics" gives i:report.done.lyrics.
                        AnalyticsHelper.logStatEvent(getReportActivity(),
                                "i:report.done");
                        AnalyticsHelper.logStatEvent(getReportActivity(),
                                "i:report.done."
                                        + menuType.getCategory());
                        // Tells the caller of the report activity that the report went through.
                        getReportActivity().setResult(Activity.RESULT_OK);
                    }
                }
            }
        }
    }

    /**
     * The id of the lyrics (or subtitle) the report is about: the core lyrics id, or the track's
     * lyrics id when the lyrics object is missing.
     */
    protected long getLyricsTaskId() {
        // The core lyrics id is used only when it is positive. Otherwise the track's lyrics id is
        // used, and 0 when there is no core track.
        if (getCoreLyrics() != null && getCoreLyrics().getLyricsId() > 0) {
            return getCoreLyrics().getLyricsId();
        }
        return getCoreTrack() != null ? getCoreTrack().getLyricsId() : 0L;
    }

    /**
     * The report's description: what the user wrote, or the chosen mistake's description when
     * the user wrote nothing.
     */
    protected String getReportDescription() {
        final String comment = menuType.getComment();
        return StringHelper.isBlank(comment) ? menuType.getDescription() : comment;
    }

    /**
     * Whether a successful send is logged
 as "report_done" and returns RESULT_OK to the caller.
     */
    protected boolean shouldTrackDone() {
        return true;
    }

    /**
     * Builds a new MXMTurkey on each call, tagged "playing" with foreground priority, for
     * subclasses to pass along with their report request.
     */
    protected MXMTurkey createTurkey() {
        return new MXMTurkey("playing", RequestPriority.FOREGROUND);
    }

    /**
     * Decides, from performSend's return value and on the main thread, whether the feedback screen
     * and analytics follow.
     */
    protected abstract boolean isResultOk(Object result);

    /**
     * Called on a SendTask background thread, so it must not touch views. Its return value is
     * handed to isResultOk.
     */
    protected abstract Object performSend();
}
