/*
 * Shows one slide made of an image and a subtitle, both given as resource ids. newInstance puts
 * the two ids in the argument bundle, and onCreate copies them into fields. onCreateView inflates
 * the layout, and ensureContentView then applies whichever ids are set. A value of -1 means not
 * set, and that view keeps what the layout defines.
 */
package com.landalor.android.ui.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.ui.R;
import app.ui.CustomTextView;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class LoginSliderItemFragment extends MXMFragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
     */
    private static String IMAGE_ID_KEY = "image_id";
    private static String MESSAGE_ID_KEY = "message_id";

    /**
     * -1 marks an id that was not supplied. It stays -1 when the fragment has no arguments.
     */
    private int imageRes = -1;
    private int messageRes = -1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imageRes = getArguments().getInt(IMAGE_ID_KEY);
            messageRes = getArguments().getInt(MESSAGE_ID_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_login_slider_item)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // The image and the text are applied independently, so a slide can set just one of them.
        if (imageRes != -1) {
            ImageView imageView = (ImageView) getContentView().findViewById(R.id.slide_iv);
            imageView.setImageResource(imageRes);
        }

        if (messageRes != -1) {
            CustomTextView textView = (CustomTextView) getContentView().findViewById(R.id.subtitle_tv);
            textView.setText(getString(messageRes));
        }
    }

    /**
     * Create slides through this factory so the ids travel in the arguments bundle, which onCreate
     * reads.
     */
    public static LoginSliderItemFragment newInstance(int imageId, int messageId) {
        LoginSliderItemFragment myFragment = new LoginSliderItemFragment();
        Bundle args = new Bundle();
        args.putInt(IMAGE_ID_KEY, imageId);
        args.putInt(MESSAGE_ID_KEY, messageId);
        myFragment.setArguments(args);
        return myFragment;
    }

}
