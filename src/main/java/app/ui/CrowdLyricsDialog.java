/*
 * Base confirmation dialog for crowd lyrics flows, with a title, a message and up to two buttons.
 * onCreateDialog builds it from fields that the setters must fill beforehand. Button clicks go to
 * onPositiveClicked and onNegativeClicked, which are empty hooks here for subclasses to fill. The
 * instance is retained across recreation, which keeps the labels, message and references set on
 * it.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.landalor.android.ui.fragment.crowd.CrowdContributionFragment;

public class CrowdLyricsDialog extends BaseDialogFragment {

    //region STATIC FIELDS

    public static String TAG = "CrowdLyricsDialogFragment";

    /**
     * Kinds of crowd lyrics prompt; setListener stores one of them in listener.
     */
    public enum CrowdAction {
        FLAG_INSTRUMENTAL,
        DISCARD_CHANGES,
        ASK_FOR_VOTE,
        ASK_FOR_RESYNC,
        VOTED_YES,
        VOTED_NO,
        VOTED_VOTE_ONLY,
        NOT_ALLOWED
    }

    //endregion

    //region FIELDS

    protected TextView titleView;
    protected TextView messageView;
    protected Button positiveButton;
    protected Button negativeButton;
    protected CrowdAction listener;
    protected Fragment contributionFragment;

    protected String negativeLabel;
    protected String title;
    protected String positiveLabel;
    protected String message;

    //endregion

    //region OVERRIDES

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the labels and message survive a configuration change; onCreateDialog
        // rebuilds the dialog from them.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Dialog_MXM_Crowd);
        dialog.setContentView(R.layout.dialog_crowd_lyrics);
        // Neither back nor a touch outside closes the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Typeface roboto = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());
        Typeface bold = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());
        titleView = (TextView) dialog.findViewById(R.id.dialog_crowd_lyrics_title);
        titleView.setTypeface(roboto);

        messageView = (TextView) dialog.findViewById(R.id.dialog_crowd_lyrics_message);
        messageView.setText(message);
        messageView.setTypeface(roboto);

        positiveButton = (Button) dialog.findViewById(R.id.dialog_crowd_lyrics_positive_button);
        positiveButton.setTypeface(bold);

        negativeButton = (Button) dialog.findViewById(R.id.dialog_crowd_lyrics_negative_button);
        negativeButton.setTypeface(bold);

        // Without a title the title view is removed and the message's top margin set to zero, so
        // the message starts at the top.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) messageView.getLayoutParams()).topMargin = 0;
        }

        // Each button appears only with a non-empty label; an empty or null label hides it, so
        // callers choose one or two buttons through the setters.
        if (!TextUtils.isEmpty(positiveLabel)) {
            positiveButton.setText(positiveLabel);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrowdLyricsDialog.this.onPositiveClicked();
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            negativeButton.setText(negativeLabel);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CrowdLyricsDialog.this.onNegativeClicked();
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }
        return dialog;
    }

    //endregion

    //region PUBLIC API

    public void setContributionFragment(CrowdContributionFragment pContributionFragment) {
        contributionFragment = pContributionFragment;
    }

    public void setListener(CrowdAction pListener) {
        listener = pListener;
    }

    /**
     * Single-button form: clears any negative label set before, so only the positive button shows.
     */
    public void setPositiveLabel(String pPositiveLabel) {
        positiveLabel = pPositiveLabel;
        negativeLabel = null;
    }

    /**
     * Must be called before the dialog is created, since the labels are read only in
     * onCreateDialog.
     */
    public void setButtons(String pPositiveLabel, String pNegativeLabel) {
        positiveLabel = pPositiveLabel;
        negativeLabel = pNegativeLabel;
    }

    public void setMessage(String pMessage) {
        message = pMessage;
    }

    /**
     * Hooks for subclasses; here they do nothing and do not dismiss the dialog.
     */
    protected void onPositiveClicked() {
    }

    protected void onNegativeClicked() {
    }

    /**
     * The dialog is on screen.
     */
    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the fragment reference when this retained instance is finally destroyed.
        contributionFragment = null;

    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // The dismiss message is cleared only while a dialog exists and the fragment is attached,
        // before the superclass handles the dismissal.
        if (getDialog() != null && isAdded()) {
            getDialog().setDismissMessage(null);
        }
        super.onDismiss(dialogInterface);
    }

    //endregion
}
