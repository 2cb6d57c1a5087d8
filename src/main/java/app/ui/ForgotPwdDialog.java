/*
 * Shows a titled dialog that hosts MXMForgotPwdFragment as a child fragment and passes it the
 * dialog's own arguments. The static show creates the dialog and adds it under its class name,
 * logging any exception instead of throwing it. After the first layout the dialog's content is
 * pinned to its measured size, and onViewCreated adds the child only when none is already present
 * under CHILD_TAG.
 */
package app.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.TextView;

import com.landalor.android.ui.fragment.login.MXMForgotPwdFragment;

public class ForgotPwdDialog extends BaseDialogFragment {

    private static final String TAG = ForgotPwdDialog.class.getName();

    private static final String CHILD_TAG = TAG + ".CHILD";

    public static void show(MxmActivity activity, Bundle args) {
        if (activity == null) return;
        try {
            final ForgotPwdDialog dialog = new ForgotPwdDialog();
            if (args != null) dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
        }
    }

    private ViewGroup mContentView;

    private TextView mTitleView;

    private ViewGroup mChildContainer;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the window's title bar; the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = (ViewGroup) inflater.inflate(R.layout.dialog_forgot_pwd, container, false);
        mTitleView = (TextView) mContentView.findViewById(R.id.dialog_forgot_pwd_title);
        mTitleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        mChildContainer = (ViewGroup) mContentView.findViewById(R.id.dialog_forgot_pwd_child_container);
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                try {
                    // Removed on the first call so the sizing below runs only once, after the
                    // first layout pass.
                    mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Fixes the content view's width and height to the pixels measured in that
                    // first layout and lets the child container fill them, so later changes in the
                    // child's content do not resize the dialog.
                    mContentView.getLayoutParams().width = mContentView.getWidth();
                    mContentView.getLayoutParams().height = mContentView.getHeight();
                    mChildContainer.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mChildContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
                }
            }
        });
        return mContentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showChildFragment();
    }

    public void showChildFragment() {
        // On recreation the FragmentManager restores the child under CHILD_TAG, and this check
        // stops a second copy from being added.
        if (getChildFragmentManager().findFragmentByTag(CHILD_TAG) == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment child = new MXMForgotPwdFragment();
            child.setArguments(getArguments());
            ft.add(R.id.dialog_forgot_pwd_child_container, child, CHILD_TAG);
            // commit is asynchronous, so the child is attached after the current call returns.
            ft.commit();
        }
    }
}
