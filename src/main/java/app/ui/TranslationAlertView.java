/*
 * Builds an inflated translation alert with two buttons, plus a third when the track has a stored
 * draft translation, and routes their clicks to a TranslationAlertListener. The constructor
 * decides draft mode once, reads the draft's language, styles the button containers and registers
 * this view as their click listener. setTranslation then fills the title, subtitle and button
 * labels from the draft flag and the translation's percentage. onClick picks the listener call
 * from the clicked container, the draft flag and the percentage, and for partly done translations
 * also selects the translation through TranslationsHelper. onClick reads the translation, so
 * setTranslation must run before a click on the second button, or on the first outside draft mode.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslationsList;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationAlertView extends LinearLayout implements View.OnClickListener{

    public interface TranslationAlertListener {
        void onContributeTranslation(MXMTranslationsList.Translation translation);

        void onViewTranslation(MXMTranslationsList.Translation translation);

        void onStartTranslating();

        void onCompleteDraft();

        void onEditDraft();
    }


    private TranslationAlertListener listener;
    private MXMTranslationsList.Translation translation;
    /**
     * Fixed in the constructor from the track's stored draft value; it chooses the texts in
     * setTranslation and the actions in onClick.
     */
    boolean isDraft;
    /**
     * Stays null if the draft JSON has no translation_language string, since the JSONException is
     * only printed.
     */
    String draftLanguage;

    public TranslationAlertView(Context context, MXMCoreTrack track) {
        // Builds with no translation and no listener, so setTranslation and setCallback must be
        // called afterwards to fill the texts and handle clicks.
        this(context, null, null, track);
    }

    public TranslationAlertView(Context context, MXMTranslationsList.Translation translation,
            TranslationAlertListener listener, MXMCoreTrack track) {
        super(context);
        this.listener = listener;

        isDraft = ShareUtils.hasTrackValue(context, track, "track_draft_translation");


        LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ret = vi.inflate(R.layout.translation_alert_dialog, this, true);
        LinearLayout defaultView = (LinearLayout) ret.findViewById(R.id.translation_alert_default_button_container);
        LinearLayout secondaryView = (LinearLayout) ret.findViewById(R.id.translation_alert_secondary_button_container);
        LinearLayout thirdView = (LinearLayout) ret.findViewById(R.id.translation_alert_third_optional_button_container);

        // The third button is made visible and clickable only for drafts; otherwise it keeps its
        // layout visibility and has no listener.
        if(isDraft){
            thirdView.setVisibility(View.VISIBLE);
            thirdView.setOnClickListener(this);
            JSONObject drafttranslation = ShareUtils.getTrackJson(context, track, "track_draft_translation");
            try {
                draftLanguage = drafttranslation.getString("translation_language");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The first and third containers share the same filled style; the second gets a stroke
        // color only and fills with that color when pressed.
        ViewUtils.setBackground(defaultView, new RoundedButtonDrawable.Builder(getContext())
                .setNormalColorRes(R.color.mxm_translation)
                .setPressedColor(Color.parseColor("#ffb50e"))
                .build());

        ViewUtils.setBackground(thirdView, new RoundedButtonDrawable.Builder(getContext())
                .setNormalColorRes(R.color.mxm_translation)
                .setPressedColor(Color.parseColor("#ffb50e"))
                .build());

        ViewUtils.setBackground(secondaryView, new RoundedButtonDrawable.Builder(getContext())
                .setNormalStrokeColorRes(R.color.translation_cancel_button)
                .setPressedColorRes(R.color.translation_cancel_button)
                .build());

        defaultView.setOnClickListener(this);
        secondaryView.setOnClickListener(this);

        // Texts are filled here only when a translation is given; otherwise they stay as inflated
        // until setTranslation is called.
        if(translation != null){
            setTranslation(translation);
        }
    }

    public void setCallback(TranslationAlertListener listener){
        this.listener = listener;
    }

    public void setTranslation(MXMTranslationsList.Translation translation){

        this.translation = translation;
        String message1, message2, actionText2;


        // Draft mode ignores the translation's values for the texts and names the draft's language
        // instead.
        if(isDraft){
            message1 = getResources().getString(R.string.translation_alert_draft_title, TranslationsHelper.getLanguageName(getContext(), draftLanguage));
            message2 = getResources().getString(R.string.translation_alert_draft_subtitle);
            actionText2 = getResources().getString(R.string.cancel);
            TextView thirdOptTv = (TextView) findViewById(R.id.translation_alert_third_optional_button);
            thirdOptTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
            thirdOptTv.setText(ViewUtils.applyLetterSpacing(getResources().getString(R.string.player_calltoaction_edit_draft_negative),0.7f));
        }
        else{
            // A percentage of exactly 0 yields texts asking for a first translation with a cancel
            // button; any other value asks for contributions and offers to view the translation.
            if (translation.percentage==0) {
                message1 = getResources().getString(R.string.translation_not_available);
                message2 = getResources().getString(R.string.translation_be_the_first_to_translate,TranslationsHelper.getLanguageName(getContext(), translation.toLanguage));
                actionText2 = getResources().getString(R.string.cancel);
            }else{
                message1 = getResources().getString(R.string.translation_not_completed);
                message2 = getResources().getString(R.string.translation_contribute_translating,TranslationsHelper.getLanguageName(getContext(), translation.toLanguage));
                actionText2 = getResources().getString(R.string.view_translation);
            }
        }

        TextView titleTv = (TextView) findViewById(R.id.translation_alert_title);
        titleTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        TextView subtitleTv = (TextView) findViewById(R.id.translation_alert_subtitle);
        subtitleTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        titleTv.setText(message1);
        subtitleTv.setText(message2);


        TextView defaultTv = (TextView) findViewById(R.id.translation_alert_default_button);
        defaultTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        TextView secondaryTv = (TextView) findViewById(R.id.translation_alert_secondary_button);
        secondaryTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

        if(isDraft){
            defaultTv.setText(ViewUtils.applyLetterSpacing(getResources().getString(R.string.translation_alert_complete_draft_option),0.7f));
        }else{
            defaultTv.setText(ViewUtils.applyLetterSpacing(getResources().getString(R.string.translate_now),0.7f));
        }
        // All button labels go through applyLetterSpacing with the same 0.7 spacing.
        secondaryTv.setText(ViewUtils.applyLetterSpacing(actionText2,0.7f));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if(id == R.id.translation_alert_default_button_container){
            if(listener != null){
                if(isDraft){
                    listener.onCompleteDraft();
                }else{
                    // Outside draft mode, a partly done translation is selected before the
                    // contribute call; at 0 percent only the contribute call is made.
                    if(translation.percentage > 0){
                        TranslationsHelper.selectTranslation(getContext(), translation);
                    }
                    listener.onContributeTranslation(translation);
                }
            }
        }else if(id == R.id.translation_alert_secondary_button_container){
            // Any progress leads to viewing the translation, otherwise to starting one; the
            // selection is made even when no listener is set.
            if(translation.percentage > 0) {
                TranslationsHelper.selectTranslation(getContext(), translation);
                if(listener != null){
                    listener.onViewTranslation(translation);
                }
            }else{
                if(listener != null){
                    listener.onStartTranslating();
                }
            }
        }else if(id == R.id.translation_alert_third_optional_button_container){
            if(listener != null){
                listener.onEditDraft();
            }
        }
    }
}
