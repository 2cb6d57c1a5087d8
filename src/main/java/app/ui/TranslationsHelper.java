/*
 * Keeps the user's chosen lyric translation language and a short most-recent list, caching both in
 * static fields and saving them to one shared preferences file, and answers questions about
 * translation lists such as completeness, labels and display names. Selecting a translation
 * updates both the recent list and the current language. Codes are checked and normalised through
 * the configured Language table, so three-letter codes become the Language's own code. The recent
 * list is loaded lazily and guarded by one lock. It also opens the translation editor for a track
 * and logs translation playlist opens.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.landalor.android.model.Language;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationPlaylist;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Various utility methods related to translations.
 *
 */
public class TranslationsHelper {

	// Static fields
	private static String tag = "com.landalor.android.util.TranslationsHelper";
	/**
	 * The preferences file name and the key prefix both reuse the tag string.
	 */
	private static final String prefsName = tag;
	private static final String recentLanguagesKey = prefsName + ".SP_LAST_LANGUAGE";
	private static final String languageKey = prefsName + ".SP_LANGUAGE_PREF";
	/**
	 * Guards recentLanguages across load, add and read.
	 */
	private static final Object lock = new Object();

	// Static member
	private static String currentLanguage = null;
	/**
	 * Null until first loaded; newest language first, at most ten entries.
	 */
	private static ArrayList<String> recentLanguages = null;


	public static void selectTranslation(Context context, MXMTranslationsList.Translation translation) {
		if (context == null) {
			return;
		}
		// Translations into their own source language stay out of the recent list but still become
		// current.
		if (!TextUtils.equals(translation.fromLanguage, translation.toLanguage)) {
			addRecentLanguage(context, translation.toLanguage);
		}
		setCurrentLanguage(translation.toLanguage, context);
	}

	/**
	 * Get the current language for lyric translations. Will load it from prefs if not cached.
	 *
	 * @param context A Context.
	 * @return The current language (eg. "de").
	 */
	public static String getCurrentLanguage(Context context) {
		if (context == null) {
			return null;
		}
		if (!isTranslationsEnabled()) {
			return null;
		}
		// The cached value wins; setCurrentLanguage sets it.
		if (currentLanguage != null) {
			return currentLanguage;
		}
		SharedPreferences prefs = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
		if (prefs != null) {
			if (prefs.contains(languageKey)) {
				// A stored code counts only if the Language table knows it; it is returned without
				// being cached, so later calls read the preferences again.
				Language l = ConfigManager.getLanguage(prefs.getString(languageKey, null));
				if (l != null) {
					return l.getCode();
				}
			}
			// Fallback if the device locale cannot be read; otherwise the device language becomes
			// current and is saved.
			String defaultLocale = "en";
			try {
				defaultLocale = Locale.getDefault().getLanguage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			setCurrentLanguage(defaultLocale, context);
		}
		// Null here when no preferences object was available.
		return currentLanguage;
	}

	public static String getFlagUrl(String threeLetterCode) {
		return String.format("https://static.example/translations/flags/%s-flag@3x.png", threeLetterCode);
	}

	public static void setCurrentLanguage(String language, Context context) {
		if (context == null || language == null) {
			return;
		}
		try {
			// Three-letter codes are mapped to the Language's code; if that lookup throws, the
			// error is logged and the code is kept as given.
			if (language.length() == 3) {
				Language l = ConfigManager.getLanguage(language);
				language = l.getCode();
			}
		} catch (Exception e) {
			AppLogger.errorWithThrowable(tag, "Error converting iso3 code", e);
		}
		currentLanguage = language;
		SharedPreferences prefs = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(languageKey, language);
				// commit writes synchronously, so the choice is stored when this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Load the last used languages for lyric translation from the preferences.
	 *
	 * @param context A Context;
	 */
	public static void loadRecentLanguages(Context context) {
		synchronized(lock) {
			if (recentLanguages == null) {
				SharedPreferences prefs = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
				// Set before any early return, so a missing or empty entry still counts as loaded
				// and is not read again.
				recentLanguages = new ArrayList<>();
				if (prefs == null) {
					return;
				}
				String recentLangStr = prefs.getString(recentLanguagesKey, null);
				if (TextUtils.isEmpty(recentLangStr)) {
					return;
				}
				// Values are saved with a trailing comma; split drops the trailing empty piece, so
				// de,fr, yields de and fr.
				String [] recent = recentLangStr.split(",");
				if (recent.length == 0) {
					return;
				}
				for (String code : recent) {
					// Codes the Language table does not know are skipped, and known ones are
					// stored as the Language's code.
					Language l = ConfigManager.getLanguage(code);
					if (l != null) {
						recentLanguages.add(l.getCode());
					}
				}
			}
		}
	}

	public static void addRecentLanguage(Context context, String code) {
		if (context == null) {
			return;
		}
		synchronized(lock) {
			if (recentLanguages == null) {
				// The lock is reentrant, so loading while holding it is allowed.
				loadRecentLanguages(context);
			}
			// Moves an existing entry to the front instead of duplicating it.
			if (recentLanguages.contains(code)) {
				recentLanguages.remove(code);
			}
			recentLanguages.add(0, code);
			// Keeps the ten newest; the oldest fall off the end.
			while (recentLanguages.size() > 10) {
				recentLanguages.remove(recentLanguages.size() - 1);
			}
			SharedPreferences prefs = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					StringBuilder stringBuilder = new StringBuilder();
					for (String lang : recentLanguages) {
						// Every entry gets a trailing comma, which loadRecentLanguages tolerates.
						stringBuilder.append(lang).append(",");
					}
					editor.putString(recentLanguagesKey, stringBuilder.toString());
					editor.commit();
				}
			}
		}
	}

	/**
	 * Get a list containing the recent languages used to display lyric translations.
	 *
	 * @param context A Context;
	 * @return The list of most recent languages.
	 */
	public static ArrayList<String> getRecentLanguages(Context context, int max, boolean excludeCurrentLanguage) {
		if (context == null) {
			return null;
		}
		synchronized(lock) {
			if (recentLanguages == null) {
				loadRecentLanguages(context);
			}
			ArrayList<String> langs = new ArrayList<>();
			// Stops once max entries are kept; a skipped current language does not count toward
			// max.
			for (int idx = 0 ; idx < recentLanguages.size() && langs.size() < max; ++idx) {
				String language = recentLanguages.get(idx);
				// getCurrentLanguage may read and write preferences, and is called once per entry.
				if (excludeCurrentLanguage && language.equals(getCurrentLanguage(context))) {
					continue;
				}
				langs.add(language);
			}
			return langs;
		}
	}

	public static boolean isTranslationComplete(MXMTranslationsList.Translation t) {
		// A null translation is never complete; otherwise its percentage must reach the configured
		// threshold.
		return t != null && t.percentage >= ConfigManager.getTranslationThreshold();
	}

	public static boolean hasTranslation(MXMTranslationsList translations, String language) {
		if (translations == null || translations.getTranslations().isEmpty() || TextUtils.isEmpty(language)) {
			return false;
		}
		if (!isTranslationsEnabled()) {
			return false;
		}
		for (MXMTranslationsList.Translation t : translations.getTranslations()) {
			// Only a complete translation into the requested language counts.
			if (language.equals(t.toLanguage) && isTranslationComplete(t)) {
				return true;
			}
		}
		return false;
	}

	public static String getTranslationLabel(Context context, MXMTranslationsList translations, boolean allCaps) {
		if (context == null || translations == null) {
			return null;
		}
		// Stays 0 when no translation targets the current language, giving a 0% label.
		float percentage = 0f;
		for (MXMTranslationsList.Translation t : translations.getTranslations()) {
			if (t.toLanguage.equals(getCurrentLanguage(context))) {
				percentage = t.percentage;
				break;
			}
		}
		// A full translation (1) shows just the name; otherwise the rounded percent is appended,
		// so 0.456 gives the name followed by 46%.
		String translationLabel = percentage == 1 ? String.format("%s",
				getLanguageName(context, getCurrentLanguage(context))) : String.format("%s%s%d%%",
				getLanguageName(context, getCurrentLanguage(context)), " ", Math.round(percentage * 100));
		return allCaps ? translationLabel.toUpperCase() : translationLabel;
	}

	public static boolean isSupportedLanguage(String code) {
		return ConfigManager.getLanguage(code) != null;
	}

	public static String getLanguageName(Context context, String code) {
		Language language;
		if (code != null && (language = ConfigManager.getLanguage(code)) != null) {
			String languageName = null;
			try {
				// Prefers the language's name in itself, for example Deutsch for de.
				Locale loc = new Locale(language.getCode());
				languageName = loc.getDisplayLanguage(loc);
				// The display name equals the code when the locale is unknown, which falls back to
				// the configured original or English name.
				if (loc.getDisplayLanguage(loc).equals(language.getCode())) {
					languageName = null;
				}
			} catch (Exception e) {
			}
			if (languageName == null) {
				if (!TextUtils.isEmpty(language.getOriginalName())) {
					languageName = language.getOriginalName();
				} else {
					languageName = language.getEnglishName();
				}
			}
			if (languageName != null) {
				// Capitalises the first letter, for example español becomes Español.
				languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);
			}
			if (languageName == null && context != null) {
				languageName = context.getString(R.string.unknown_language);
			}
			return languageName;
		}
		// Null or unknown codes get the unknown-language string.
		return context.getString(R.string.unknown_language);
	}

	public static boolean isTranslationsEnabled() {
		// Always on, so checks on it never filter anything here.
		return true;
	}

	public static boolean canShowTranslations(MXMCoreTrack track, MXMCoreLyrics lyrics) {
		// Translations apply only to valid lyrics that are neither instrumental nor restricted.
		return LyricsValidator.hasValidLyrics(track, lyrics) && !LyricsValidator.isLyricsInstrumental(track, lyrics) && !LyricsValidator.isRestricted(track, lyrics);
	}

    public static String getPlaylistName(Context context, SpotifyTranslationPlaylist playlist){
        if (context == null || playlist == null)
            return null;
        // Uses the playlist subtitle as its name.
        return playlist.subtitle;
    }

    /** The name a translation playlist is shown with: its title, or null for none. */
    public static String getPlaylistName(Context context, String title) {
        if (context == null || title == null || title.trim().isEmpty())
            return null;
        return title.trim();
    }

    /** A translation playlist was opened: counted in the analytics with its title. */
    public static void sendDraftTranslation(String title, Context context) {
        android.os.Bundle params = new android.os.Bundle();
        params.putString("playlist", title);
        AnalyticsHelper.logEventWithBundle("i:translations.playlist.open", params);
    }

    public static void sendDraftTranslation(MxmActivity activity, ModelTrack track) {
        // The share JSON for the track must carry translation_language; without it a JSONException
        // is printed and the editor is not opened.
        final JSONObject json = ShareUtils.getTrackJson(activity,
                track.initFields(),
                "track_draft_translation");
        try {
            final String lang = json.getString("translation_language");
            CrowdMenuHelper.openTranslationEditorWithLanguage(activity, track, lang,
                                                CrowdMenuHelper.TranslationEntrySource.CTA,
                                                          CrowdMenuHelper.ViewPlacement.PLAYER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
