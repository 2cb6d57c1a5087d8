/*
 * Clears the stored "extended shown" state of call-to-action prompts in one shared preferences
 * file. Each enum constant carries three preference keys. A manager is pointed at one constant
 * with setActionType, and clearShownState then removes that constant's shown flag and shown
 * timestamp but keeps its clicked key. clearAllActionStates does this for four of the types.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class CallToActionManager {
		
	private SharedPreferences preferences;
	private CallToActionType actionType;
	
	public enum CallToActionType {
		/**
		 * The three arguments are, in order, the key for the shown flag, the key for the shown
		 * timestamp and the key for the clicked flag.
		 */
		ADD("PlayerCallToActionManager.ADD_EXTENDED_SHOWN", "PlayerCallToActionManager.ADD_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.ADD_ACTION_CLICKED"),
		FIX_META("PlayerCallToActionManager.FIX_META_EXTENDED_SHOWN",
				"PlayerCallToActionManager.FIX_META_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.FIX_META_ACTION_CLICKED"),
		SYNC("PlayerCallToActionManager.SYNC_EXTENDED_SHOWN", "PlayerCallToActionManager.SYNC_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.SYNC_ACTION_CLICKED"),
		VOTE("PlayerCallToActionManager.VOTE_EXTENDED_SHOWN", "PlayerCallToActionManager.VOTE_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.VOTE_ACTION_CLICKED"),
		INSTRUMENTAL("PlayerCallToActionManager.INSTRUMENTAL_EXTENDED_SHOWN",
				"PlayerCallToActionManager.INSTRUMENTAL_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.INSTRUMENTAL_ACTION_CLICKED"),
		RESTRICTED("PlayerCallToActionManager.RESTRICTED_EXTENDED_SHOWN",
				"PlayerCallToActionManager.RESTRICTED_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.RESTRICTED_ACTION_CLICKED"),
		NO_MATCH("PlayerCallToActionManager.NO_MATCH_EXTENDED_SHOWN",
				"PlayerCallToActionManager.NO_MATCH_EXTENDED_SHOWN_TIMESTAMP",
				"PlayerCallToActionManager.NO_MATCH_ACTION_CLICKED"),
		/**
		 * The two draft types have no preference keys.
		 */
		TRANSLATION_DRAFT(null, null, null),
		EDIT_LYRICS_DRAFT(null, null, null);


		String spExtendedShownKey;
		String spExtendedShownTimestampKey;
		String spActonClickedKey;
		
		private CallToActionType(String spExtendedShownKey, String spExtendedShownTimestampKey, String spActonClickedKey) {
			this.spExtendedShownKey = spExtendedShownKey;
			this.spExtendedShownTimestampKey = spExtendedShownTimestampKey;
			this.spActonClickedKey = spActonClickedKey;
		}
		
		public String getSPActonClickedKey() {
			return spActonClickedKey;
		}
		
		public String getSPExtendedShownKey() {
			return spExtendedShownKey;
		}
		
		public String getSPExtendedShownTimestampKey() {
			return spExtendedShownTimestampKey;
		}		
	}
	
	/**
	 * Resets only ADD, FIX_META, SYNC and VOTE, each through its own commit; the other types and
	 * every clicked key are left as they are.
	 */
	public static void clearAllActionStates(Context context) {
		CallToActionManager addManager = new CallToActionManager(context);
		CallToActionManager fixMetaManager = new CallToActionManager(context);
		CallToActionManager syncManager = new CallToActionManager(context);
		CallToActionManager voteManager = new CallToActionManager(context);
		addManager.setActionType(CallToActionType.ADD);
		fixMetaManager.setActionType(CallToActionType.FIX_META);
		syncManager.setActionType(CallToActionType.SYNC);
		voteManager.setActionType(CallToActionType.VOTE);

		addManager.clearShownState();
		fixMetaManager.clearShownState();
		syncManager.clearShownState();
		voteManager.clearShownState();
	}
	
	public CallToActionManager(final Context c) {
		// Every instance opens the same file, so clearing through one manager is seen by all.
		this.preferences = c.getSharedPreferences("PlayerCallToActionManager", ConfigManager.getPrefsMode());
	}
	
	public void clearShownState() {
		// Does nothing until setActionType has been called.
		if (preferences != null && actionType != null) {
			SharedPreferences.Editor e = preferences.edit();
			e.remove(actionType.getSPExtendedShownKey());
			e.remove(actionType.getSPExtendedShownTimestampKey());
			e.commit();
		}
	}
	
	public void setActionType(CallToActionType actionType) {
		this.actionType = actionType;
	}

}
