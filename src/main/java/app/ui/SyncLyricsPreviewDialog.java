/*
 * Shows the synced lyric lines as a bottom sheet for a last look before they are sent. show stores
 * the raw JSON in the fragment arguments and keeps the send listener in a field. setupDialog then
 * builds the views in code and runs the text through formatLines. A tap on the button closes the
 * sheet and then calls the listener.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Bottom sheet that shows the lines synced so far, each with its time, before they are sent.
 * Its button tells the SendListener to send them.
 */
public class SyncLyricsPreviewDialog extends BaseBottomSheetDialog {

    /**
     * Told when the user chooses to send the synced lyrics.
     */
    public interface SendListener {
        void onSendClicked();
    }

    private static final String ARG_STATUS_TEXT = "SyncLyricsPreviewDialog.EXTRA_STATUS_TEXT";

    private SendListener sendListener;

    public SyncLyricsPreviewDialog() {
    }

    /**
     * @param statusText the synced lines as the sync engine gives them: a JSON array of
     *                   {"x": text, "t": seconds}.
     */
    public void show(Activity activity, String statusText, BottomSheetListener listener, SendListener sendListener) {
        // A plain Activity has no support fragment manager, and a finishing one should not show a
        // sheet, so both cases return without showing anything.
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        // The text goes into the arguments bundle rather than a field, so setupDialog can read it
        // back from there when it builds the views.
        final Bundle args = new Bundle();
        args.putString(ARG_STATUS_TEXT, statusText);
        setArguments(args);
        setListener(listener);
        this.sendListener = sendListener;
        show(((FragmentActivity) activity).getSupportFragmentManager(), "SyncLyricsPreviewDialog");
    }

    @Override
    public MenuType getMenuType() {
        return MenuType.ATTRIBUTION;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Sizes are in dp and converted to pixels here: 16dp of padding, and 320dp for the scroll
        // area.
        final float density = getResources().getDisplayMetrics().density;
        final int padding = (int) (16 * density);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.setPadding(padding, padding, padding, padding);

        final ScrollView scrollView = new ScrollView(getContext());
        final TextView linesView = new TextView(getContext());
        linesView.setTextColor(Color.BLACK);
        linesView.setLineSpacing(4 * density, 1f);
        // getArguments may be null if the dialog was shown without show(Activity, ...).
        // formatLines then gets null and returns an empty string.
        linesView.setText(formatLines(getArguments() != null ? getArguments().getString(ARG_STATUS_TEXT) : null));
        scrollView.addView(linesView);
        content.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (320 * density)));

        final Button sendButton = new Button(getContext());
        sendButton.setText(R.string.send_lyrics);
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is copied into a local before dismissing, so the sheet is already
                // closing when the send starts.
                final SendListener listener = sendListener;
                dismissDialog();
                if (listener != null) {
                    listener.onSendClicked();
                }
            }
        });
        content.addView(sendButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(content);
        setupBottomSheet(content);
    }

    /**
     * One line per synced line: "[mm:ss.hh] text".
     */
    static String formatLines(String statusText) {
        if (TextUtils.isEmpty(statusText)) {
            return "";
        }
        final StringBuilder text = new StringBuilder();
        try {
            final JSONArray lines = new JSONArray(statusText);
            for (int i = 0; i < lines.length(); i++) {
                final JSONObject line = lines.getJSONObject(i);
                // Seconds are rounded to whole hundredths once, and each part comes from that
                // number. For example, t = 75.456 gives 7546, which is 1 minute, 15 seconds and 46
                // hundredths, shown as "[01:15.46]". A missing "t" shows as [00:00.00].
                final long hundredths = Math.round(line.optDouble("t", 0) * 100);
                // The newline goes before each line except the first, so there is no trailing line
                // break.
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(String.format(Locale.US, "[%02d:%02d.%02d] ", hundredths / 6000,
                        (hundredths / 100) % 60, hundredths % 100))
                        .append(line.optString("x", ""));
            }
        } catch (Exception e) {
            // Bad JSON, or an entry that is not an object, stops the loop. The lines already
            // formatted are still returned.
            AppLogger.warnWithThrowable("SyncLyricsPreviewDialog", "Cannot read the synced lines", e);
        }
        return text.toString();
    }
}
