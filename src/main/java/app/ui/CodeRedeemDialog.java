/*
 * Dialog that takes a redeem code, checks its shape locally, sends it through ReceiptService and
 * shows the outcome. One root layout holds four overlapping panes: the submit form, a loader, a
 * failure pane and a success pane. showError, showLoading and showResult set which panes are
 * visible and record the matching state, which is saved in the instance bundle and replayed when
 * the view is rebuilt. A broadcast receiver, registered in onStart for the actions from getActions
 * and removed in onStop, turns the service's reply into showResult, while afterTextChanged formats
 * the typed code and enables submit only for a well-formed one.
 */
package app.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.MXMConfigError;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CodeRedeemDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher {

    //region STATIC FIELDS

    private static final String UI_STATUS_KEY = getActionPrefix() + ".UI_STATUS";

    //ui states
    private static final int STATUS_SUBMIT = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_SUCCESS = 2;
    private static final int STATUS_FAILED = 3;

    //endregion

    //region OVERRIDABLE UI ELEMENTS

    protected int layoutResId = R.layout.dialog_redeem_texttype_mic;
    /**
     * Filled from string resources in onCreate and applied only in onCreateView, so a subclass can
     * overwrite them after calling super.onCreate.
     */
    protected String title;
    protected String message;
    protected String successText1;
    protected String successText2;
    protected String submitLabel;
    protected String cancelLabel;

    //endregion

    //region FIELDS

    private ViewGroup rootView;

    /**
     * Holds one of the STATUS_ constants; each show method sets it, onSaveInstanceState stores it
     * and the switch in onCreateView redraws it after recreation.
     */
    private int state;

    private TextView titleView;
    private TextView messageView;
    protected EditText codeEdit;
    private TextView submitButton;
    private TextView cancelButton;
    private ProgressBar loader;
    private ViewGroup failedContainer;
    private TextView retryButton;
    private ViewGroup successContainer;
    private TextView successText1View;
    private TextView successText2View;
    private TextView successButton;
    private ViewGroup submitContainer;

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Runs only while the fragment is attached, and posts to the UI thread because
            // showResult changes views.
            if (action.equals(ReceiptService.ACTION_DONE_REDEEM) && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        boolean status = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, false);
                        intent.getIntExtra(ReceiptService.EXTRA_STATUS_CODE, 200);
                        MXMConfigError error = intent.getParcelableExtra(ReceiptService.EXTRA_ERROR);
                        // Success needs a true status and either no error or one without a sub
                        // code; for example, status true with an error that has a sub code still
                        // shows the failure pane.
                        if (status && (error == null || !error.hasSubCode())) {
                            showResult(true);
                        } else {
                            showResult(false);
                        }
                    }
                });
            }

            // This action reaches the receiver only if a subclass adds it to getActions; a missing
            // status extra counts as success.
            if (action.equals("ACTION_CODE_POSTED")) {
                boolean status = intent.getBooleanExtra("EXTRA_CODE_POSTED_STATUS", true);
                showResult(status);
            }

        }
    };

    //endregion

    //region PUBLIC API

    public static String getActionPrefix() {
        return buildActionName(null);
    }

    /**
     * With null the result is the bare class name; otherwise the name is appended directly with no
     * separator added, so ".X" gives the class name followed by ".X".
     */
    public static String buildActionName(String actionName) {
        return actionName != null ? CodeRedeemDialog.class.getName() + actionName
                : CodeRedeemDialog.class.getName();
    }

    //endregion

    //region OVERRIDES

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog resumes its last pane; a fresh one, or a bundle without the key,
        // starts on the submit form.
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt(UI_STATUS_KEY, STATUS_SUBMIT);
        } else {
            state = STATUS_SUBMIT;
        }
        title = getString(R.string.dialog_redeem_title);
        submitLabel = getString(R.string.dialog_redeem_button_submit);
        cancelLabel = getString(R.string.dialog_redeem_button_cancel);
        message = getString(R.string.dialog_redeem_msg);
        successText1 = getString(R.string.dialog_redeem_success_text1);
        successText2 = getString(R.string.dialog_redeem_success_text2);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt(UI_STATUS_KEY, state);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final Typeface lightTypeface = TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity());
        rootView = (ViewGroup) inflater.inflate(R.layout.dialog_redeem, container, false);
        // The stub is inflated before any findViewById below, so views from layoutResId can be
        // found.
        ViewStub type = (ViewStub) rootView.findViewById(R.id.dialog_redeem_submit_edit_stub);
        type.setLayoutResource(layoutResId);
        type.inflate();

        submitContainer = (ViewGroup) rootView.findViewById(R.id.dialog_redeem_submit);
        titleView = (TextView) submitContainer.findViewById(R.id.dialog_redeem_title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        messageView = (TextView) submitContainer.findViewById(R.id.dialog_redeem_message);
        messageView.setTypeface(lightTypeface);
        codeEdit = (EditText) submitContainer.findViewById(R.id.dialog_redeem_submit_edit);
        codeEdit.setTypeface(lightTypeface);
        codeEdit.addTextChangedListener(this);
        submitButton = (TextView) submitContainer.findViewById(R.id.dialog_redeem_button_submit);
        submitButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        submitButton.setOnClickListener(this);
        // Submit starts disabled; afterTextChanged re-enables it once the text passes isCodeValid.
        setSubmitEnabled(false);
        cancelButton = (TextView) submitContainer.findViewById(R.id.dialog_redeem_button_cancel);
        cancelButton.setTypeface(lightTypeface);
        cancelButton.setOnClickListener(this);

        loader = (ProgressBar) rootView.findViewById(R.id.dialog_redeem_loader);

        failedContainer = (ViewGroup) rootView.findViewById(R.id.dialog_redeem_failed);
        retryButton = (TextView) failedContainer.findViewById(R.id.dialog_redeem_button_retry);
        retryButton.setTypeface(lightTypeface);
        retryButton.setOnClickListener(this);

        successContainer = (ViewGroup) rootView.findViewById(R.id.dialog_redeem_success);
        successText1View = (TextView) successContainer.findViewById(R.id.dialog_redeem_success_text1);
        successText2View = (TextView) successContainer.findViewById(R.id.dialog_redeem_success_text2);
        successText1View.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        successText1View.setText(successText1);
        successText2View.setTypeface(lightTypeface);
        successText2View.setText(successText2);
        successButton = (TextView) successContainer.findViewById(R.id.dialog_redeem_button_success);
        successButton.setTypeface(lightTypeface);
        successButton.setOnClickListener(this);

        titleView.setText(title);
        submitButton.setText(submitLabel);
        cancelButton.setText(cancelLabel);
        messageView.setText(message);

        // Redraws the pane recorded in state; an unknown value falls back to the submit form with
        // its error cleared.
        switch (state) {
            case STATUS_SUBMIT:
                showError(-1);
                break;
            case STATUS_LOADING:
                showLoading();
                break;
            case STATUS_SUCCESS:
                showResult(true);
                break;
            case STATUS_FAILED:
                showResult(false);
                break;
            default:
                showError(-1);
                break;
        }
        // After the first layout pass the submit form's layout size is set to the success pane's
        // measured size; the listener then removes itself, using the removal method name available
        // on the running SDK.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                submitContainer.getLayoutParams().height = successContainer.getMeasuredHeight();
                submitContainer.getLayoutParams().width = successContainer.getMeasuredWidth();
                if (ViewUtils.isSdkAtLeast(16)) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for each action returned by getActions; a subclass extends that list to receive
        // more broadcasts.
        IntentFilter filter = new IntentFilter();
        String[] actions = getActions();
        for (String action : actions) {
            filter.addAction(action);
        }
        getActivity().registerReceiver(resultReceiver, filter);
    }

    protected String[] getActions() {
        return new String[]{ReceiptService.ACTION_DONE_REDEEM};
    }

    @Override
    public void onStop() {
        super.onStop();
        // Exceptions from unregistering, for example when the receiver was never registered, are
        // swallowed so onStop always completes.
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(resultReceiver);
            }
        } catch (Exception ex) {
            // nothing to do here
        }
    }

    protected void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
        submitButton.setTextColor(enabled ? Color.parseColor("#FF787878") : Color.parseColor("#b8babe"));
    }

    //endregion

    //region PUBLIC APIS

    public void showError(int message) {
        // -1 means no message and clears the field's error; any other value is a string resource
        // id shown as the field's error.
        if (message != -1) {
            codeEdit.setError(getString(message));
        } else {
            codeEdit.setError(null);
        }
        submitContainer.setVisibility(View.VISIBLE);
        loader.setVisibility(View.INVISIBLE);
        successContainer.setVisibility(View.INVISIBLE);
        failedContainer.setVisibility(View.INVISIBLE);
        state = STATUS_SUBMIT;
    }

    public void showLoading() {
        // Hides the soft keyboard; any exception, such as from a null activity after detachment,
        // is ignored so the loader is still shown.
        try {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
        } catch (Exception ex) {
            //nothing to do here
        }
        submitContainer.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.VISIBLE);
        successContainer.setVisibility(View.INVISIBLE);
        state = STATUS_LOADING;
    }

    /**
     * Only the pane for the outcome is made visible; the other result pane keeps whatever
     * visibility it had.
     */
    public void showResult(boolean success) {
        submitContainer.setVisibility(View.INVISIBLE);
        loader.setVisibility(View.INVISIBLE);
        if (success) {
            successContainer.setVisibility(View.VISIBLE);
        } else {
            failedContainer.setVisibility(View.VISIBLE);
        }
        state = success ? STATUS_SUCCESS : STATUS_FAILED;
    }

    //endregion

    //region inheritDocs

    @Override
    public void onClick(View pView) {
        // Submit validates first: a malformed code keeps the form and shows the invalid-code
        // error, while a valid one switches to the loader and sends the code. Retry returns to the
        // form with no error; success and cancel both dismiss.
        int id = pView.getId();
        if (id == R.id.dialog_redeem_button_success) {
            dismiss();
        } else if (id == R.id.dialog_redeem_button_submit) {
            if (isCodeValid()) {
                showLoading();
                submitCode();
            } else {
                showError(R.string.dialog_redeem_invalid);
            }
        } else if (id == R.id.dialog_redeem_button_cancel) {
            dismiss();
        } else if (id == R.id.dialog_redeem_button_retry) {
            showError(-1);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //nothing to do here
    }

    //endregion

    //region PROTECTED API

    protected void submitCode() {
        // Sends the text as it stands in the field, already upper-cased by afterTextChanged.
        ReceiptService.sendRedeemCode(getActivity(), codeEdit.getText().toString(), false);
    }

    protected boolean isCodeValid() {
        // Accepts exactly 5, 8 and 5 word characters (letters, digits, underscore) joined by
        // single hyphens, 20 characters in all, for example ABCDE-FGHIJKLM-NOPQR; the pattern is
        // compiled on each call.
        String pattern = "^[\\w]{5}-[\\w]{8}-[\\w]{5}$";
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(codeEdit.getText().toString());
        return m.matches();
    }

    /**
     * Indexes where separators belong in a full code: 5 follows the first 5-character group, and
     * 14 = 5 + 1 + 8 follows the second; they must agree with isCodeValid.
     */
    protected int[] getSeparatorPositions() {
        return new int[]{5, 14};
    }

    protected String getSeparator() {
        return "-";
    }

    //endregion

    //region TEXT WATCHER IMPLEMENTATION

    @Override
    public void afterTextChanged(Editable editable) {
        // The watcher is detached while the text is rewritten so setText does not re-enter this
        // method, and it is reattached afterwards.
        codeEdit.removeTextChangedListener(this);
        int[] positions = getSeparatorPositions();
        Editable tmp = editable;
        // A separator is inserted at each position the text has passed that does not already hold
        // one; for example, abcdef becomes abcde-f, and typing past ABCDE-FGHIJKLM puts a second
        // hyphen at index 14.
        for (int keyPosition : positions) {
            if (editable.length() > (keyPosition) && tmp.toString().charAt(keyPosition) != getSeparator().charAt(0)) {
                tmp = tmp.insert(keyPosition, getSeparator());
            }
        }
        // A trailing separator is dropped, so a hyphen typed right after a full group disappears
        // and is added back when the next character arrives.
        tmp = tmp.toString().endsWith(String.valueOf(getSeparator())) ? tmp.delete(tmp.length() - 1, tmp.length()) : tmp;
        // The text is upper-cased and the cursor moved to the end, so an edit in the middle always
        // puts the cursor back at the end.
        codeEdit.setText(tmp.toString().toUpperCase());
        codeEdit.setSelection(codeEdit.getText().length());
        codeEdit.addTextChangedListener(this);
        // Submit is enabled only when the reformatted text is a complete valid code.
        setSubmitEnabled(isCodeValid());
    }

    //endregion
}
