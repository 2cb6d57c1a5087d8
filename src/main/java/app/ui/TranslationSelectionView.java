/*
 * Lists the original language and every configured language as a sectioned list, each row with
 * flag, name and completion percentage, and reports taps through TranslationSelectionListener.
 * setTranslationsList copies the given translations, adds a 0% placeholder for each configured
 * language missing from them, sorts them and picks the highlighted language. buildItemList then
 * filters that list and groups it into Original, Suggested, Completed and Other sections.
 * TranslationAdapter renders those entries plus one trailing footer row, and shows nothing at all
 * until setTranslationsList has run, because its entries stay null until then.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.Language;
import com.landalor.android.model.MXMTranslationsList;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class TranslationSelectionView extends FrameLayout {

	/**
	 * Working copy owned by this view; buildItemList removes filtered translations from it in
	 * place.
	 */
	private ArrayList<MXMTranslationsList.Translation> translations;
	/**
	 * Synthetic entry for the source language, translating to itself at 100%; null when no source
	 * language is known.
	 */
	private MXMTranslationsList.Translation originalTranslation;
	private RecyclerView recyclerView;
	private TranslationAdapter adapter;
	private TranslationSelectionListener callback;
	/**
	 * Rebuilt on each buildItemList call; the adapter keeps its own copy.
	 */
	private ArrayList<ListEntry> entries;
	private OnTranslationClickListener itemClickListener;
	/**
	 * Language highlighted in the list; it falls back to the original language, or to null, when
	 * it has no usable translation.
	 */
	private String currentLanguage;

	public TranslationSelectionView(Context context) {
		super(context);
		initView();
	}

	public TranslationSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public TranslationSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		// Inflates through a themed wrapper so the layout's theme attributes resolve against
		// Theme_Base whatever the host theme is.
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_Base));
		View layout = inflater.inflate(R.layout.view_translation_selection_layout, this, true);
		recyclerView = (RecyclerView) layout.findViewById(R.id.fragment_translation_selection_list);
		recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
		// Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(mLayoutManager);
		adapter = new TranslationAdapter();
		entries = new ArrayList<>();
		itemClickListener = new OnTranslationClickListener() {
			@Override
			public void onTranslationClick(MXMTranslationsList.Translation translation) {
				// Only a fully translated entry, including the original at 1, is stored as the
				// selection and reported as selected; anything lower, such as a 0% placeholder,
				// goes to onIncompleteTranslationClick and leaves the stored selection alone.
				if (translation.percentage == 1f) {
					TranslationsHelper.selectTranslation(getContext(), translation);
					if (callback != null) {
						callback.onTranslationSelected(translation);
					}
				} else if (callback != null) {
					callback.onIncompleteTranslationClick(translation);
				}
			}
		};
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Needs translations to be set, which setTranslationsList does. It removes entries from
	 * translations in place, then refills entries with header and item rows in display order.
	 */
	private void buildItemList() {
		entries.clear();
		// clean up translations list and generate translation names
		Iterator<MXMTranslationsList.Translation> it = translations.iterator();
		while (it.hasNext()) {
			MXMTranslationsList.Translation translation = it.next();
			// Keeps a translation only if its target language is supported and it passes
			// isTranslationComplete; kept entries get a display name.
			if (TranslationsHelper.isSupportedLanguage(translation.toLanguage)
				&& TranslationsHelper.isTranslationComplete(translation)) {
				Language lang = ConfigManager.getLanguage(translation.toLanguage);
				// A romanized language below 100% is also dropped unless there is an original
				// translation whose source language that language can edit.
				if (lang != null && lang.isRomanized()
					&& translation.percentage < 1 && (originalTranslation == null || !lang.canEdit(originalTranslation.fromLanguage))) {
					it.remove();
					continue;
				}
				// Names are set here because the suggested-row sort below compares display names.
				translation.name = TranslationsHelper.getLanguageName(getContext(), translation.toLanguage);
			} else {
				it.remove();
			}
		}
		if (originalTranslation != null) {
			HeaderItem item = new HeaderItem();
			item.title = getContext().getString(R.string.translations_original);
			TranslationItem titem = new TranslationItem();
			titem.translation = originalTranslation;
			titem.itemClickListener = itemClickListener;
			entries.add(item);
			entries.add(titem);
		}
		// A null result is treated as having no recent languages.
		ArrayList<String> recentLanguages = TranslationsHelper.getRecentLanguages(getContext(), 3, false);
		ArrayList<MXMTranslationsList.Translation> recentTranslations = new ArrayList<>();
		ArrayList<TranslationItem> items = new ArrayList<>();
		if (recentLanguages == null) {
			recentLanguages = new ArrayList<>();
		}
		for (MXMTranslationsList.Translation translation : translations) {
			Language lang = ConfigManager.getLanguage(translation.toLanguage);
			// Romanized languages always join the suggested section, even when they are not
			// recent.
			if (recentLanguages.contains(translation.toLanguage) || (lang != null && lang.isRomanized())) {
				recentTranslations.add(translation);
				TranslationItem titem = new TranslationItem();
				titem.itemClickListener = itemClickListener;
				titem.translation = translation;
				items.add(titem);
			}
		}
		// Suggested rows sort alphabetically by name; a failed comparison, such as one with a null
		// name, counts as equal rather than aborting the sort.
		Collections.sort(items, new Comparator<TranslationItem>() {
			@Override
			public int compare(TranslationItem lhs, TranslationItem rhs) {
				try {
					return lhs.translation.name.compareTo(rhs.translation.name);
				} catch (Exception e) {
					e.printStackTrace();
					return 0;
				}
			}
		});
		if (!recentTranslations.isEmpty()) {
			HeaderItem item = new HeaderItem();
			item.title = getContext().getString(R.string.translations_suggested);
			entries.add(item);
			entries.addAll(items);
		}
		ArrayList<TranslationItem> completeItems = new ArrayList<>();
		ArrayList<TranslationItem> incompleteItems = new ArrayList<>();
		for (MXMTranslationsList.Translation translation : translations) {
			// Translations already placed in the suggested section are skipped so each appears
			// once.
			if (recentTranslations.contains(translation)) {
				continue;
			}
			TranslationItem titem = new TranslationItem();
			titem.translation = translation;
			titem.itemClickListener = itemClickListener;
			// Exactly 1 counts as complete; 0.99 lands under other languages.
			if (translation.percentage == 1) {
				completeItems.add(titem);
			} else {
				incompleteItems.add(titem);
			}
		}
		if (!completeItems.isEmpty()) {
			HeaderItem item = new HeaderItem();
			item.title = getContext().getString(R.string.translations_completed);
			entries.add(item);
			entries.addAll(completeItems);
		}
		if (!incompleteItems.isEmpty()) {
			HeaderItem item = new HeaderItem();
			item.title = getContext().getString(R.string.translations_other_languages);
			entries.add(item);
			entries.addAll(incompleteItems);
		}
		// The original translation is passed as the selected translation, which hides its
		// percentage, and currentLanguage marks the highlighted row.
		adapter.setData(entries, originalTranslation, currentLanguage);
	}

	public void setTranslationsList(ArrayList<MXMTranslationsList.Translation> translations, String originalLanguage) {
		try {
			// copy the translations list
			this.translations = new ArrayList<>();
			// A null list is treated as empty.
			if (translations != null) {
				this.translations.addAll(translations);
			}
			// With no source language given, the first translation's source language is used, so
			// the original row still appears.
			if (TextUtils.isEmpty(originalLanguage) && translations != null && !translations.isEmpty()) {
				originalLanguage = translations.get(0).fromLanguage;
			}
			originalTranslation = null;
			if (!TextUtils.isEmpty(originalLanguage)) {
				originalTranslation = new MXMTranslationsList.Translation();
				originalTranslation.toLanguage = originalLanguage;
				// The original maps its language to itself and counts as complete at 1, so tapping
				// it selects it.
				originalTranslation.fromLanguage = originalTranslation.toLanguage;
				originalTranslation.name = TranslationsHelper.getLanguageName(getContext(), originalTranslation.toLanguage);
				originalTranslation.percentage = 1;
			}
			// add all other languages not already in the translations list
			ArrayList<Language> languages = ConfigManager.getAllLanguages();
			currentLanguage = TranslationsHelper.getCurrentLanguage(getContext());
			for (Language lang : languages) {
				MXMTranslationsList.Translation translation = new MXMTranslationsList.Translation();
				translation.toLanguage = lang.getCode();
				// This runs before the placeholder for this language is added, so only a real
				// translation above 0% keeps currentLanguage; a stored language whose only entry
				// is at 0% moves the highlight to the original.
				if (currentLanguage != null && currentLanguage.equals(lang.getCode())
					&& (!this.translations.contains(translation) || this.translations.get(this.translations.indexOf(translation)).percentage == 0)) {
					// current translation not valid
					currentLanguage = originalTranslation == null ? null : originalTranslation.toLanguage;
				}
				// Adds a 0% placeholder for each configured language not already present and not
				// the original's language, with the original's language, or null, as its source.
				if (!this.translations.contains(translation)
					&& (originalTranslation == null || !originalTranslation.toLanguage.equals(lang.getCode()))) {
					translation.fromLanguage = originalTranslation != null ? originalTranslation.toLanguage : null;
					translation.name = TranslationsHelper.getLanguageName(getContext(), translation.toLanguage);
					translation.percentage = 0;
					this.translations.add(translation);
				}
			}
			// sort translations by percentage, then by name
			Collections.sort(this.translations, new Comparator<MXMTranslationsList.Translation>() {
				@Override
				public int compare(MXMTranslationsList.Translation lhs, MXMTranslationsList.Translation rhs) {
					try {
						if (lhs.percentage == rhs.percentage) {
							return lhs.name.compareTo(rhs.name);
						}
						// When percentages differ, higher sorts first: lhs 0.5 against rhs 0.8
						// returns 30, which puts rhs ahead; equal percentages fall back to name
						// order.
						return (int) (rhs.percentage * 100.0 - lhs.percentage * 100.0);
					} catch (Exception e) {
						e.printStackTrace();
						return 0;
					}
				}
			});
			buildItemList();
		} catch (Exception e) {
			// Any failure is printed and reported to CrashReporter instead of reaching the caller,
			// and whatever state was already updated stays as it is.
			e.printStackTrace();
			CrashReporter.logException(e);
		}
	}

	/**
	 * Read at tap time, so it may be set before or after the list; with null, complete
	 * translations are still stored but nothing is reported.
	 */
	public void setCallback(TranslationSelectionListener callback) {
		this.callback = callback;
	}

	static class FooterViewHolder extends RecyclerView.ViewHolder {

		FooterViewHolder(View itemView) {
			super(itemView);
		}
	}

	static class TranslationViewHolder extends RecyclerView.ViewHolder {
		ViewGroup itemContainer;
		ImageView flagView;
		SpacedTextView languageView;
		TextView percentageView;

		TranslationViewHolder(View itemView) {
			super(itemView);
			itemContainer = (ViewGroup) itemView;
			flagView = (ImageView) itemView.findViewById(R.id.flag);
			languageView = (SpacedTextView) itemView.findViewById(R.id.language);
			percentageView = (TextView) itemView.findViewById(R.id.percentage);
		}
	}

	static class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView titleView;

		HeaderViewHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.fragment_translation_selection_header_title);
		}
	}

	static class TranslationItem extends ListEntry {
		OnTranslationClickListener itemClickListener;
		MXMTranslationsList.Translation translation;

		private TranslationItem() {
			super();
		}
	}

	static class HeaderItem extends ListEntry {

		String title;

		private HeaderItem() {
			super();
		}
	}

	/**
	 * The private constructor means only the nested classes here can extend it; each row is either
	 * a HeaderItem or a TranslationItem.
	 */
	static abstract class ListEntry {
		private ListEntry() {
		}
	}

	interface OnTranslationClickListener {

		void onTranslationClick(MXMTranslationsList.Translation translation);
	}

	static class TranslationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private ArrayList<ListEntry> entries;

		private MXMTranslationsList.Translation selectedTranslation;

		private String selectedLanguage;

		private TranslationAdapter() {
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			RecyclerView.ViewHolder holder = null;
			// View types follow getItemViewType: 0 is a header, 1 a translation row and 2 the
			// footer.
			switch (viewType) {
				case 0:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_translation_selection_list_header, parent, false);
					holder = new HeaderViewHolder(view);
					break;
				case 1:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_translation_selection_item_layout, parent, false);
					holder = new TranslationViewHolder(view);
					break;
				case 2:
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_translation_footer_item_layout, parent, false);
					holder = new FooterViewHolder(view);
					break;
			}
			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (getItemViewType(position) == 0) {
				HeaderItem item = (HeaderItem) entries.get(position);
				HeaderViewHolder vholder = (HeaderViewHolder) holder;
				vholder.titleView.setText(item.title);
			} else if (getItemViewType(position) == 1) {
				final TranslationItem item = (TranslationItem) entries.get(position);
				TranslationViewHolder vholder = (TranslationViewHolder) holder;
				vholder.languageView.setText(item.translation.name);
				// Fractions become whole percents: 0.456 rounds to 46 and shows as 46%.
				int percent = Math.round(item.translation.percentage * 100);
				vholder.percentageView.setText(String.format("%s%%", String.valueOf(percent)));
				// The percentage is hidden on the row whose language matches the original
				// translation.
				if (selectedTranslation != null && item.translation.toLanguage.equals(selectedTranslation.toLanguage)) {
					vholder.percentageView.setVisibility(View.GONE);
				} else {
					vholder.percentageView.setVisibility(View.VISIBLE);
				}
				// The highlighted row gets a tinted background and bold text, and the other rows
				// are reset explicitly because holders are recycled.
				boolean selected = item.translation.toLanguage.equals(selectedLanguage);
				vholder.itemContainer.setBackgroundColor(selected ? Color.parseColor("#25ecbb4a") : Color.TRANSPARENT);
				if (selected) {
					vholder.languageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
					vholder.languageView.getPaint().setFakeBoldText(true);
				} else {
					vholder.languageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR);
					vholder.languageView.getPaint().setFakeBoldText(false);
				}
				// A new listener is attached on each bind so a recycled holder always reports its
				// current item.
				vholder.itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (item.itemClickListener != null) {
							item.itemClickListener.onTranslationClick(item.translation);
						}
					}
				});
				// The flag loads from the language's URL, with the placeholder flag shown while
				// loading and on failure.
				Picasso.with(vholder.flagView.getContext())
					.load(TranslationsHelper.getFlagUrl(item.translation.toLanguage))
					.error(R.drawable.placeholder_flag)
					.placeholder(R.drawable.placeholder_flag)
					.fit()
					.into(vholder.flagView);
			} else if (getItemViewType(position) == 2) {
				// footer has nothing to bind
			}
		}

		@Override
		public int getItemCount() {
			// one extra row for the footer
			return entries == null ? 0 : entries.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// Any position past the entries is the footer, the single extra row counted by
			// getItemCount.
			if (position < entries.size()) {
				if (entries.get(position) instanceof HeaderItem) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 2;
			}
		}

		private void setData(ArrayList<ListEntry> entries, MXMTranslationsList.Translation selectedTranslation, String selectedLanguage) {
			// Copied so that buildItemList clearing and refilling the view's list does not change
			// rows the adapter is still showing.
			this.entries = new ArrayList<>(entries);
			this.selectedTranslation = selectedTranslation;
			this.selectedLanguage = selectedLanguage;
			notifyDataSetChanged();
		}
	}

	/**
	 * onTranslationSelected fires only for entries at 100%, after TranslationsHelper stores them;
	 * onIncompleteTranslationClick fires for all others.
	 */
	public interface TranslationSelectionListener {

		void onTranslationSelected(MXMTranslationsList.Translation translation);

		void onIncompleteTranslationClick(MXMTranslationsList.Translation translation);
	}
}
