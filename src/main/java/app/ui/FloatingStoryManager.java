/*
 * Holds the loaded floating stories in two lists, artist and event, as a process-wide instance
 * reached through getInstance. Stories come from JSON text through loadStories, or from a test
 * file on external storage, and each is placed in a list by its schema type. Lookups then pick
 * random, unviewed or track-matching stories from those lists. Viewed state is saved per story id
 * in shared preferences, and the track methods build analytics event names from the story's schema
 * type unless test mode is on.
 */
package app.ui;

import android.content.Context;
import android.os.Environment;

import com.landalor.android.model.MXMCoreTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class FloatingStoryManager {
	
	private static final String TAG = "FloatingStoryManager";
	
	private static final String PREFERENCES = TAG + "_pref";
	private static final String PREFERENCE_STORY_ID = PREFERENCES + "_story_id";
	private static final String PREFERENCE_VIEWED = "viewed";
	
	protected static FloatingStoryManager instance;
	
	/**
	 * The first caller's context is kept, weakly, for the life of the instance; contexts passed
	 * later are ignored.
	 */
	public static FloatingStoryManager getInstance(Context context) {
		if (instance == null) {
			instance = new FloatingStoryManager(context);
		}
		return instance;
	}
	
	private WeakReference<Context> contextRef;
	
	private ArrayList<FloatingStory> eventStories;
	private ArrayList<FloatingStory> artistStories;
	private Random r;
	private boolean testMode ;
	
	public FloatingStoryManager(Context context) {
		contextRef = new WeakReference<Context>(context);
		eventStories = new ArrayList<FloatingStory>();
		artistStories = new ArrayList<FloatingStory>();
		r = new Random();
	}
	
	// - Stories 
	
	public FloatingStory pickRandomStory() {
		// Event stories take priority: an artist story is picked only when there are no event
		// stories. Returns null when both lists are empty.
		if (eventStories != null && eventStories.size() > 0) {
			return eventStories.get(r.nextInt(eventStories.size()));
		}
		else if (artistStories != null && artistStories.size() > 0) {
			return artistStories.get(r.nextInt(artistStories.size()));
		}
		else {
			return null;
		}
	}
	
	/**
	 * Checks only event stories, in load order, and returns the first one not marked viewed. If
	 * the context has been collected, isViewed gives false and the first event story is returned.
	 */
	public FloatingStory getUnviewedStory() {
		if (eventStories != null) {
			for (FloatingStory story : eventStories) {
				if (!isViewed(story)) 
					return story;
			}
		}
		return null;
	}
	
	public boolean hasUnviewedStory() {
		return getUnviewedStory() != null;
	}
	
	public FloatingStory findStoryForTrack(MXMCoreTrack track) {
		// Do a first loop for artist priority
		for (FloatingStory story : artistStories) {
			if (story.containsTrack(track)) {
				return story;
			}
		}
		// Then look in the event stories
		for (FloatingStory story : eventStories) {
			if (story.containsTrack(track)) {
				return story;
			}
		}
		return null;
	}
	
	// - Preferences
	
	public void markViewed(FloatingStory story) {
		// Story id 42 is stored under the key FloatingStoryManager_pref_story_id42 with the value
		// viewed. Nothing is saved if the context has been collected.
		if (contextRef != null && contextRef.get() != null) {
			contextRef.get().getSharedPreferences(PREFERENCES, ConfigManager.getPrefsMode())
				.edit()
				.putString(PREFERENCE_STORY_ID + story.getId(), PREFERENCE_VIEWED)
				.apply();
		}
	}
	
	private boolean isViewed(FloatingStory story) {
		if (contextRef != null && contextRef.get() != null) {
			return PREFERENCE_VIEWED.equals(contextRef.get().getSharedPreferences(PREFERENCES, ConfigManager.getPrefsMode()).getString(PREFERENCE_STORY_ID + story.getId(), null));
		}
		return false;
	}

	// - Loading
	
	public void clearStories() {
		// Preferences are left alone, so viewed marks survive a reload.
		eventStories.clear();
		artistStories.clear();
	}
	
	/**
	 * A JSON array adds one story per element; any other text is retried as a single story object.
	 * If an array element fails, the stories added before it stay, and the retry on the array text
	 * then fails and is only logged.
	 */
	public void loadStories(String json) {
		// Try as array
		try {
			JSONArray stories = new JSONArray(json);
			for (int i = 0; i < stories.length(); i++) {
				addStory(new FloatingStory(stories.getJSONObject(i)));
			}
		} catch (Exception e) {
			AppLogger.warnWithThrowable(TAG, "Unable to load as ARRAYS stories!", e);
			try {
				addStory(new FloatingStory(new JSONObject(json)));
			} catch (Exception e1) {
				AppLogger.warnWithThrowable(TAG, "Unable to load floating story data!!", e1);
			}
		}
	}
	
	/**
	 * Drops stories with no schema, and stories whose schema type is neither ARTIST nor EVENT.
	 */
	private void addStory(FloatingStory story) {
		if (story == null || story.getSchema() == null)
			return;
		
		switch (story.getSchema().getType()) {
		case ARTIST:
			artistStories.add(story);
			break;
			
		case EVENT:
			eventStories.add(story);
			break;

		default:
			break;
		}
		

	}
	
	// - Test
	
	public boolean hasTestFile() {
		File file = new File(Environment.getExternalStorageDirectory().getPath() +  "/mxm_floating_story.txt");
		return file.exists();
	}
	
	public boolean loadTestStory() {
		File file = new File(Environment.getExternalStorageDirectory().getPath() +  "/mxm_floating_story.txt");

		// Loads only when MainApplication.clickFree() returns true and the file exists.
		if (MainApplication.clickFree() && file.exists()) {
			AppLogger.debug(TAG, "FOUND test story at " + file.getPath());
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
				StringBuilder sbuilder = new StringBuilder();
				String line = null;
				while ((line = in.readLine()) != null) {
					sbuilder.append(line).append("\n");
				}
				in.close();
				String json = sbuilder.toString();
				// Unwrap the first value when the root object is not a story
				try {
					JSONObject jObj = new JSONObject(json);
					// A root object with an id is loaded as it is. Otherwise, the value of its
					// first key, read with getString, replaces the text that gets loaded.
					if (!jObj.has("id")) {
						String key = jObj.keys().next();
						json = jObj.getString(key);
					}
				} catch (Exception e) {
					// Not a JSON object, load the data as it is
				}
				loadStories(json);
				
				// Returns true once the file has been read, even if loadStories found no story. An
				// IOException falls through to the not-found log and returns false.
				return true; 
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		
		AppLogger.debug(TAG, "NO local test floating story found at " + file.getPath());
		return false; 
	}

	/**
	 * In test mode, each track method below returns without sending an event.
	 */
	public void setTestMode(boolean isTest) {
		testMode = isTest;
	}


	// - Analytics
	
	public void trackBubbleShowed(FloatingStory story) {
		if (testMode) return;
		
		try {
			String value = "i:" + "floating_story" + "." + story.getSchema().getType().toString().toLowerCase() + "." + "bubble_showed";
			AnalyticsHelper.trackEvent(value);
		} catch (Exception e) {
			AppLogger.warnWithThrowable(TAG, "Error tracing story bubble_showed ", e);
		}
	}

	public void trackShowed(FloatingStory story) {
		if (testMode) return;
		
		try {
			String value = "i:" + "floating_story" + "." + story.getSchema().getType().toString().toLowerCase() + "." + "showed";
			AnalyticsHelper.trackEvent(value);
		} catch (Exception e) {
			AppLogger.warnWithThrowable(TAG, "Error tracing story showed ", e);
		}
	}


	public void trackCardPosition(FloatingStory story, int keyPosition, String action) {
		if (testMode) return;
		try {
			// Without an intro card the position is shifted up by one, so position 0 gives the key
			// part card_1_ followed by the action.
			if (!story.hasIntroCard()) {
				keyPosition = keyPosition + 1;
			}
			String k1 = story.getSchema().getType().toString().toLowerCase();
			String k2 = "card" + "_" + keyPosition + "_";
			String value = "i:" + "floating_story" + "." + k1 + "." + k2 + action;
			AnalyticsHelper.trackEvent(value);
		} catch (Exception e) {
			AppLogger.warnWithThrowable(TAG, "Error tracing story card pos ", e);
		}
	}
	
	public void trackCardType(FloatingStory story, FloatingStoryCard card, String action) {
		if (testMode) return;
		try {
			String k1 = story.getSchema().getType().toString().toLowerCase();
			// Uses the card type's lowercased name: an ARTICLE_FULL card with action open gives
			// type_article_full_open.
			String k2 = "type" + "_" + card.getCardType().toString().toLowerCase() + "_" + action;
			String value = "i:" + "floating_story" + "." + k1 + "." + k2;
			AnalyticsHelper.trackEvent(value);
		} catch (Exception e) {
			AppLogger.warnWithThrowable(TAG, "Error tracing story card type ", e);
		}
	}
	
	
}
