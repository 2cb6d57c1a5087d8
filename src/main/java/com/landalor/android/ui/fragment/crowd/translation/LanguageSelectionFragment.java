/*
 * Lets the user pick a target language for a track's translation and returns the choice to the
 * calling activity as a result. onCreate restores the original language, the current language and
 * the track, then sorts every editable language into suggested, completed and other groups.
 * filterItems turns those groups into one flat list of headers and rows, and it rebuilds that list
 * on every search query. The adapter reads the flat list, and the row holders report a tap back
 * through the fragment. If the track has a saved draft translation in a different language, a tap
 * opens a dialog instead of finishing.
 */
package com.landalor.android.ui.fragment.crowd.translation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.Language;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.ui.R;
import app.ui.ConfigManager;
import app.ui.SpacedTextView;
import app.ui.ShareUtils;
import app.ui.TranslationAlertDialog;
import app.ui.TranslationsHelper;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;

public class LanguageSelectionFragment extends MXMFragment implements SearchView.OnQueryTextListener {

    /**
     * The same three keys are used to read the launching intent's extras and to write the saved
     * instance state.
     */
    private static final String LANGUAGE_SELECTION_ACTIVITY_EXTRA_ORIGINAL_LANGUAGE = "LanguageSelectionActivityEXTRA_ORIGINAL_LANGUAGE";
    private static final String LANGUAGE_SELECTION_ACTIVITY_EXTRA_CURRENT_LANGUAGE = "LanguageSelectionActivityEXTRA_CURRENT_LANGUAGE";
    private static final String LANGUAGE_SELECTION_ACTIVITY_EXTRA_MODEL_TRACK = "LanguageSelectionActivityEXTRA_MODEL_TRACK";
    private RecyclerView recyclerView;
    private TranslationAdapter adapter;
    private ModelTrack track;
    private String originalLanguage;
    private String currentLanguage;
    private ArrayList<MXMTranslationsList.Translation> suggestedTranslations;
    private ArrayList<MXMTranslationsList.Translation> completedTranslations;
    private ArrayList<MXMTranslationsList.Translation> otherTranslations;
    /**
     * Starts empty so the grouping loop still runs when the track has no translations.
     */
    private ArrayList<MXMTranslationsList.Translation> allTranslations = new ArrayList<>();
    /**
     * Flat display list of HeaderItem and TranslationItem entries that the adapter reads by
     * position. filterItems clears it and refills it in place.
     */
    private ArrayList<ListItem> items;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, so the values survive recreation even if
        // the intent changes.
        if (savedInstanceState != null) {
            originalLanguage = savedInstanceState.getString(LANGUAGE_SELECTION_ACTIVITY_EXTRA_ORIGINAL_LANGUAGE);
            currentLanguage = savedInstanceState.getString(LANGUAGE_SELECTION_ACTIVITY_EXTRA_CURRENT_LANGUAGE);
            track = savedInstanceState.getParcelable(LANGUAGE_SELECTION_ACTIVITY_EXTRA_MODEL_TRACK);
        } else {
            originalLanguage = getActivity().getIntent().getStringExtra(LANGUAGE_SELECTION_ACTIVITY_EXTRA_ORIGINAL_LANGUAGE);
            currentLanguage = getActivity().getIntent().getStringExtra(LANGUAGE_SELECTION_ACTIVITY_EXTRA_CURRENT_LANGUAGE);
            track = getActivity().getIntent().getParcelableExtra(LANGUAGE_SELECTION_ACTIVITY_EXTRA_MODEL_TRACK);
        }

        // allTranslations stays empty when there is no track, or the track has no fields or no
        // translations.
        if (track != null && track.initFields() != null && track.initFields().getTranslations() != null)
            allTranslations = track.initFields().getTranslations().getTranslations();

        // Has to run after allTranslations is set, because the grouping loop matches languages
        // against it.
        buildTranslationLists();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_language_selection)
                .build(getActivity(), container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override public void ensureContentView() {
        super.ensureContentView();

        // Fills items before the adapter is attached, so getItemCount never meets a null list.
        filterItems(null);

        recyclerView = (RecyclerView) getContentView().findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter = new TranslationAdapter());

        // Keeps the list at least 80% of the screen width. For a 1080 px screen that is 864 px.
        recyclerView.setMinimumWidth((int) (ViewUtils.getScreenWidth(getContext()) * 0.8f));
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LANGUAGE_SELECTION_ACTIVITY_EXTRA_ORIGINAL_LANGUAGE, originalLanguage);
        outState.putString(LANGUAGE_SELECTION_ACTIVITY_EXTRA_CURRENT_LANGUAGE, currentLanguage);
        outState.putParcelable(LANGUAGE_SELECTION_ACTIVITY_EXTRA_MODEL_TRACK, track);
    }

    @Override public String getActionBarTitle() {
        return getAppContext().getString(R.string.select_language_title);
    }

    @Override public boolean onBackPressed() {
        // Back always ends the screen with RESULT_CANCELED, and returning true stops further back
        // handling.
        finishCanceled();
        return true;
    }

    @Override public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit action to the SearchView's default handling, since
        // filtering already happens as the text changes.
        return false;
    }

    @Override public boolean onQueryTextChange(String newText) {
        filterItems(newText);
        // items is rebuilt in place with different entries and positions, so the whole data set is
        // refreshed rather than single rows.
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(0);
        return true;
    }

    // Splits the available languages into suggested, completed and other translations, each sorted by name.
    public void buildTranslationLists() {
        try {
            // Runs only the first time, so later calls keep the existing groups even if the
            // configuration changes.
            if (suggestedTranslations == null || otherTranslations == null) {

                ArrayList<Language> languages = ConfigManager.getAllLanguages();
                suggestedTranslations = new ArrayList<>();
                completedTranslations = new ArrayList<>();
                otherTranslations = new ArrayList<>();
                // Languages in this list become suggested whether or not the track already has a
                // translation in them.
                ArrayList<String> spotifyLanguages = TranslationsHelper.getRecentLanguages(getContext(), 3, false);

                for (Language language : languages) {
                    // Languages that cannot be edited for the track's original language, or that
                    // are the original language itself, are never offered.
                    if (!language.canEdit(originalLanguage)) continue;
                    if (language.matchesLanguage(originalLanguage)) continue;

                    boolean found = false;
                    // Takes the first existing translation whose target matches this language,
                    // fills in a missing display name, and files it by recency and then by
                    // completion.
                    for (MXMTranslationsList.Translation t : allTranslations) {
                        if (language.matchesLanguage(t.toLanguage)) {
                            if (TextUtils.isEmpty(t.name))
                                t.name = TranslationsHelper.getLanguageName(getContext(), language.getCode());

                            if (spotifyLanguages.contains(t.toLanguage))
                                suggestedTranslations.add(t);
                            else {
                                // A translation counts as completed only at exactly 1.0. For
                                // example 0.99 goes to other.
                                if (t.percentage == 1.0f)
                                    completedTranslations.add(t);
                                else
                                    otherTranslations.add(t);
                            }
                            found = true;
                            break;
                        }
                    }

                    // Languages with no existing translation get a new entry at 0% so every
                    // editable language still appears. Such an entry is suggested if it is recent
                    // or romanized.
                    if (!found) {
                        MXMTranslationsList.Translation t = new MXMTranslationsList.Translation();
                        t.toLanguage = language.getCode();
                        t.percentage = 0f;
                        t.name = TranslationsHelper.getLanguageName(getContext(), language.getCode());
                        if (spotifyLanguages.contains(t.toLanguage) || language.isRomanized())
                            suggestedTranslations.add(t);
                        else {
                            if (t.percentage == 1.0f)
                                completedTranslations.add(t);
                            else
                                otherTranslations.add(t);
                        }
                    }
                }

                // Each group is sorted by display name. A comparison that throws, for example on a
                // null name, is logged and treated as equal.
                Collections.sort(suggestedTranslations, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((MXMTranslationsList.Translation) lhs, (MXMTranslationsList.Translation) rhs);
                    }

                    public int compareByName(MXMTranslationsList.Translation lhs, MXMTranslationsList.Translation rhs) {
                        try {
                            return lhs.name.compareTo(rhs.name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                Collections.sort(completedTranslations, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((MXMTranslationsList.Translation) lhs, (MXMTranslationsList.Translation) rhs);
                    }

                    public int compareByName(MXMTranslationsList.Translation lhs, MXMTranslationsList.Translation rhs) {
                        try {
                            return lhs.name.compareTo(rhs.name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });

                Collections.sort(otherTranslations, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByName((MXMTranslationsList.Translation) lhs, (MXMTranslationsList.Translation) rhs);
                    }

                    public int compareByName(MXMTranslationsList.Translation lhs, MXMTranslationsList.Translation rhs) {
                        try {
                            return lhs.name.compareTo(rhs.name);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return 0;
                    }
                });
            }
        } catch (Exception e) {
            // Any failure is logged and leaves whatever groups were already filled.
            e.printStackTrace();
        }
    }

    public void filterItems(String filter) {
        try {
            if (items == null)
                items = new ArrayList<>();
            else
                items.clear();

            // A null or empty filter keeps every entry. Otherwise the display name must contain
            // the filter as a case-insensitive substring, so "ger" matches "German".
            for (MXMTranslationsList.Translation t : suggestedTranslations) {
                if (!TextUtils.isEmpty(filter)
                        && !t.name.toLowerCase().contains(filter.toLowerCase()))
                    continue;

                TranslationItem i = new TranslationItem();
                i.translation = t;
                items.add(i);
            }

            // The suggested header is added only when at least one suggested row passed the
            // filter, and it goes in at position 0, above those rows.
            boolean hasSuggestedTranslations = !items.isEmpty();
            if (hasSuggestedTranslations) {
                HeaderItem i = new HeaderItem();
                i.text = getString(R.string.translations_suggested).toUpperCase();
                items.add(0, i);
            }

            // Records where the completed block starts, so its header can go in at that index
            // after the rows are added.
            int offset = items.size();
            for (MXMTranslationsList.Translation t : completedTranslations) {
                if (!TextUtils.isEmpty(filter)
                        && !t.name.toLowerCase().contains(filter.toLowerCase()))
                    continue;

                TranslationItem i = new TranslationItem();
                i.translation = t;
                items.add(i);
            }

            boolean hasCompletedTranslations = offset != items.size();
            if (hasCompletedTranslations) {
                HeaderItem i = new HeaderItem();
                i.text = getString(R.string.translations_completed).toUpperCase();
                items.add(offset, i);
            }

            // Records where the other-languages block starts, for the same header placement.
            offset = items.size();
            for (MXMTranslationsList.Translation t : otherTranslations) {
                if (!TextUtils.isEmpty(filter)
                        && !t.name.toLowerCase().contains(filter.toLowerCase()))
                    continue;

                TranslationItem i = new TranslationItem();
                i.translation = t;
                items.add(i);
            }

            // The other-languages header appears only when an earlier header exists and at least
            // one other row matched. Example: with two suggested, no completed and three other
            // matches, items becomes header, two rows, header, three rows. With no suggested or
            // completed matches, the other rows appear with no header at all.
            if ((hasSuggestedTranslations || hasCompletedTranslations) && offset < items.size()) {
                HeaderItem i = new HeaderItem();
                i.text = getString(R.string.translations_other_languages).toUpperCase();
                items.add(offset, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishWithLanguage(String languageKey) {
        if (getActivity() == null) return;
        try {
            Intent i = new Intent();
            // The caller reads the chosen language code from this extra.
            i.putExtra("LanguageSelectionActivity.EXTRA_LANG", languageKey);
            getActivity().setResult(Activity.RESULT_OK, i);
            getActivity().finish();
            // Uses a fade transition in place of the default activity animation.
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void finishCanceled() {
        if (getActivity() == null) return;
        try {
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row view holder for one language. It holds the fragment through a WeakReference and returns
     * early once that reference has been cleared.
     */
    static class TranslationItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        WeakReference<LanguageSelectionFragment> fragmentRef;

        ViewGroup rowContainer;
        ImageView flagView;
        SpacedTextView languageName;
        TextView percentageView;
        private ModelTrack track;

        /**
         * Returns null when there is no fragment or context to inflate with.
         */
        public static TranslationItemHolder create(LanguageSelectionFragment fragment, ViewGroup parent) {
            return fragment == null || fragment.getContext() == null ? null : new TranslationItemHolder(fragment,
                    LayoutInflater.from(fragment.getContext()).inflate(R.layout.fragment_translation_selection_item_layout, parent, false));
        }

        private TranslationItemHolder(LanguageSelectionFragment fragment, View v) {
            super(v);
            this.fragmentRef = new WeakReference<>(fragment);

            this.rowContainer = (ViewGroup) v;
            this.flagView = (ImageView) v.findViewById(R.id.flag);
            this.languageName = (SpacedTextView) v.findViewById(R.id.language);
            this.percentageView = (TextView) v.findViewById(R.id.percentage);

            v.setOnClickListener(this);
        }

        @Override public void onClick(View v) {
            if (this.fragmentRef == null || this.fragmentRef.get() == null) return;
            try {
                // Looks the item up by getAdapterPosition at tap time, so the current filtered
                // list decides which translation was chosen.
                TranslationItem i = (TranslationItem) fragmentRef.get().adapter.getItem(getAdapterPosition());

                Context context = this.fragmentRef.get().getContext();
                MXMCoreTrack coreTrack = this.track.initFields();
                // Checks whether a draft translation is stored for this track and, if so, reads
                // the language that draft was written in.
                boolean hasLocalTranslation = ShareUtils.hasTrackValue(context, coreTrack, "track_draft_translation");
                String newLanguage = i.translation.toLanguage;

                String localTranslationLanguage = null;
                if (hasLocalTranslation) {
                    localTranslationLanguage = ShareUtils.getTrackJson(context, coreTrack, "track_draft_translation").getString("translation_language");
                }

                // Switching to a language other than the draft's language goes through
                // TranslationAlertDialog. Otherwise the selection finishes at once with the chosen
                // language.
                if (localTranslationLanguage != null && !localTranslationLanguage.equals(newLanguage))
                    TranslationAlertDialog.show(this.fragmentRef.get().getFragmentManager(), i.translation, this.track);
                else
                    this.fragmentRef.get().finishWithLanguage(newLanguage);
            } catch (Exception e) {
                // Any failure during the lookup is logged and the tap has no further effect.
                e.printStackTrace();
            }
        }

        public void setTrack(ModelTrack track) {
            this.track = track;
        }
    }

    /**
     * View holder for a section title row.
     */
    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        public static HeaderHolder create(LanguageSelectionFragment fragment, ViewGroup parent) {

            return fragment == null || fragment.getContext() == null ? null : new HeaderHolder(
                    LayoutInflater.from(fragment.getContext()).inflate(R.layout.fragment_translation_selection_list_header, parent, false));
        }

        private HeaderHolder(View v) {
            super(v);

            this.titleView = (TextView) v.findViewById(R.id.fragment_translation_selection_header_title);
        }
    }

    class TranslationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These two values must match the literal cases 0 and 1 used in onCreateViewHolder and
         * onBindViewHolder.
         */
        private final int itemViewType = 1;
        private final int headerViewType = 0;

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof HeaderItem ? this.headerViewType : this.itemViewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case 0:
                    return HeaderHolder.create(LanguageSelectionFragment.this, parent);
                case 1:
                    TranslationItemHolder holder = TranslationItemHolder.create(LanguageSelectionFragment.this, parent);
                    // Each row holder gets the fragment's track, which onClick needs to look up a
                    // draft translation.
                    holder.setTrack(LanguageSelectionFragment.this.track);
                    return holder;
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder _holder, int position) {
            switch (_holder.getItemViewType()) {
                case 0:
                    HeaderHolder holder = (HeaderHolder) _holder;
                    HeaderItem item = (HeaderItem) getItem(position);
                    holder.titleView.setText(item.text);
                    break;
                case 1:
                    TranslationItemHolder tHolder = (TranslationItemHolder) _holder;
                    TranslationItem tItem = (TranslationItem) getItem(position);
                    MXMTranslationsList.Translation translation = tItem.translation;

                    tHolder.languageName.setText(TranslationsHelper.getLanguageName(getContext(), translation.toLanguage));
                    // The fraction is shown as a rounded percentage. For example 0.456 becomes
                    // 45.6, rounds to 46 and shows as "46%".
                    tHolder.percentageView.setText(String.format("%s%%", String.valueOf(Math.round(translation.percentage * 100f))));

                    // The placeholder flag shows while the image loads and stays if loading fails.
                    Picasso.with(tHolder.flagView.getContext()).load(TranslationsHelper.getFlagUrl(translation.toLanguage))
                            .error(R.drawable.placeholder_flag)
                            .placeholder(R.drawable.placeholder_flag)
                            .into(tHolder.flagView);

                    // The row matching the current language is highlighted with an exact code
                    // comparison.
                    boolean isChecked = translation.toLanguage.equals(currentLanguage);
                    tHolder.rowContainer.setBackgroundColor(isChecked ? Color.parseColor("#25ecbb4a") : Color.TRANSPARENT);
                    // Both branches set the typeface and the fake-bold flag because holders are
                    // recycled, and a reused row would otherwise keep an earlier highlight.
                    if (isChecked) {
                        tHolder.languageName.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
                        tHolder.languageName.getPaint().setFakeBoldText(true);
                    } else {
                        tHolder.languageName.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR);
                        tHolder.languageName.getPaint().setFakeBoldText(false);
                    }
                    break;
            }
        }

        public ListItem getItem(int position) {
            // Reads the fragment's shared items list, so positions are valid only for the most
            // recent filterItems result.
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Marker type for the two kinds of entries in the flat display list.
     */
    interface ListItem {
    }

    class TranslationItem implements ListItem {
        MXMTranslationsList.Translation translation;
    }

    class HeaderItem implements ListItem {
        String text;
    }
}
