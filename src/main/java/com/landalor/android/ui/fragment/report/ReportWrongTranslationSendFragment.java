/*
 * Runs the final send step of a wrong-translation report. Before sending, it loads the
 * translation's flag when translation lines exist. It then submits the built payload through the
 * user session.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;

import com.squareup.picasso.Picasso;

import app.ui.MxmApplication;
import app.ui.R;
import app.ui.TranslationsHelper;

public class ReportWrongTranslationSendFragment extends ReportSendFragment {

    @Override protected String getReportTitle() {
        return getContext().getString(R.string.wrong_translation);
    }

    @Override protected int getIconResource() {
        return 0;
    }

    @Override protected void onPrepareSend() {
        if (hasTranslationLines()) {
            Picasso.with(getActivity()).load(TranslationsHelper.getFlagUrl(getTrack().getTranslation().getLanguage())).into(imageView);
        }
    }

    @Override protected boolean isResultOk(Object result) {
        return true;
    }

    /**
     * The report activity's arguments become null when no activity is attached. isResultOk accepts
     * any returned object.
     */
    @Override protected Object performSend() {
        final Bundle data = getReportActivity() != null ? getReportActivity().getArguments() : null;
        return MxmApplication.getUserSession().submit(
getReportActivity(), buildPayload(true), data, createTurkey());
    }
}
