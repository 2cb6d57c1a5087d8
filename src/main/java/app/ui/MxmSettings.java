/*
 * Keeps the user's settings in a SettingsHolder stored under one shared-preferences name. Each
 * setting is addressed by a numeric id, which is a position shared by the key array resource,
 * settingTypes, the constructor's defaults and a second string array. The constructor loads the
 * saved values, then writes the SIM country to id 4 and writes a device id to id 5 only if that id
 * is blank. Two flags use their own preference keys instead of ids. Nested enums turn stored
 * ordinals or locale keys into the language, context menu, equalizer and font choices.
 */
package app.ui;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;
import java.util.UUID;

/**
 * Lógica de set/get das configurações "sharedPreferences" do usuário.
 */

public class MxmSettings extends SettingsHolder{
	private static final int settingsIdsRes = R.array.settings_mxm_ids;
	private static final int settingsStringsRes = R.array.settings_mxm_strings;

	private String[] stringArray;
	
	/**
	 * There are 40 entries. Entry i must agree with the key at position i of settingsIdsRes and
	 * with default i in the constructor, so a new setting has to be added at the same place in all
	 * three.
	 */
	private static final Class<?>[] settingTypes = {Boolean.class, Boolean.class, Boolean.class, 	//Scrobbling_enabled,pause_music_on_fingerprint,automatic_fingerprint,
													Boolean.class, String.class, String.class,		//-, sim country iso, device id
													Boolean.class, Long.class, Long.class,
													Integer.class, Boolean.class, Boolean.class,
													Boolean.class, Boolean.class, Boolean.class,
													Long.class, Boolean.class, Boolean.class,
													Boolean.class, Integer.class, Integer.class, 	//-, -, font type
													Integer.class, Boolean.class, Boolean.class,
													Boolean.class, Integer.class, Boolean.class,
													Integer.class, Integer.class, Integer.class,
													Boolean.class, Boolean.class, Integer.class,
													Integer.class, Boolean.class, String.class,		//-, -, user language key
													Boolean.class, Boolean.class,
													Integer.class, Integer.class									// Default Equalizer Type - Default Context Menu Item
													};
	
	/**
	 * This is the default for id 25, and MINUS_ONE_A, _B and _C are the defaults for ids 27, 28
	 * and 29. Because -1 is neither 1 nor 0, areExtrasEnabled reports false until enableExtras
	 * runs.
	 */
	public static final Integer ONE=1;
	public static final Integer MINUS_ONE_A=-1; 
	public static final Integer MINUS_ONE_B=-1; 
	public static final Integer MINUS_ONE_C=-1; 
	public static final Integer playVideoIndex = ContextMenuItem.PLAY_VIDEO.ordinal(); //0
	public static final int defaultLanguageIndex = Language2.DEFAULT.ordinal(); //0
	public static final Integer DEFAULT_TRUE_VALUE = 1 ;
	public static final String defaultLocaleKey = Language2.DEFAULT.getLocaleKey(); //"default"
	/**
	 * This is the default for id 38; MXM_EQ is declared second in EqualizerType, so the value is
	 * 1.
	 */
	public static final Integer mxmEqualizerIndex = EqualizerType.MXM_EQ.ordinal();

	/**
	 * getGaplessPlayback falls back to this when no gapless value is stored; it is true only on
	 * beta or debuggable builds.
	 */
	public static final boolean defaultGapless = MxmApplication.isBeta() || MxmApplication.isDebuggable();
	public static String[] supportedSizes = new String[]{"12","13","14","15","16","17","18","19","20"};



	public MxmSettings(Context ctx, SettingsHolder.Listener listener) {
		// The defaults for ids 0 to 2 come from ConfigManager, so they depend on the loaded
		// config. The density expression sets id 21 to 6 on LDPI or MDPI screens and to 2 on any
		// other; id 20 defaults to Monospace (ordinal 0), and id 22 to whether this is the first
		// install.
		super(ctx, "com.landalor.android.settings.sharedpreferences", settingsIdsRes, settingTypes,
				new Object[]{	(Boolean)ConfigManager.getValue("settings_enable_scrobbling"), 	(Boolean)ConfigManager.getValue("settings_pause_music_on_fingerprint"), 	(Boolean)ConfigManager.getValue("settings_widget_automatic_fingerprint"),
								false, 					"", 								"",
								false, 					0L, 								0L,
								0, 						true, 							false,
								false, 					true, 								false,
								0L, 					true, 								true,
								false,					0,          						FontType.Monospace.ordinal(),
								UiUtils.getDensityBucket(ctx).equals(UiUtils.ScreenDensity.LDPI) ||
										UiUtils.getDensityBucket(ctx).equals(UiUtils.ScreenDensity.MDPI) ? 6 : 2,
								MxmApplication.isFirstInstall(),		true, 							false,
								ONE,					false,							MINUS_ONE_A,
								MINUS_ONE_B,			MINUS_ONE_C,					false,
								true, 					defaultLanguageIndex, 			DEFAULT_TRUE_VALUE,
								true, 					defaultLocaleKey, 				true, 
								true,   				mxmEqualizerIndex,				playVideoIndex,
						},
				listener);
		stringArray = ctx.getResources().getStringArray(settingsStringsRes);
		// Saved values are read first, so the blank check on id 5 below sees a device id that was
		// stored earlier and leaves it alone.
		load(); 
		/*
		 * Populate some settings with info that we get from the device.
		 */
		
			TelephonyManager tMgr =(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// Id 4 is rewritten from the SIM every time an instance is built. Any exception here
			// is swallowed, which leaves id 4 as it was loaded.
			try{
				setValue(4, tMgr.getSimCountryIso(), false);
			}catch(Exception e){
				
			}
				
			/*
			 * If no device id is stored yet, store the ANDROID_ID or, failing that, a random UUID.
			 */
			if(StringHelper.isBlank((String)getSetting(5))){
			    // ANDROID_ID is used first, and a blank one falls back to a random UUID. Either
			    // value is written only while id 5 is blank, so this constructor never replaces a
			    // device id once one is set.
			    final String androidId = Settings.Secure.getString(ctx.getContentResolver(),
			            Settings.Secure.ANDROID_ID);
			    if (!StringHelper.isBlank(androidId)) {
			    	setValue(5, androidId, false);
			    }else{
			    	setValue(5, UUID.randomUUID().toString(),false);
			    }
			}

	}
	
	public String getStringItem(int id){
		if(id < 0 || id> settingTypes.length){
			throw new IllegalArgumentException("wrong id, use the ones defined in MxMSettingHolder");
		}
		return stringArray[id];
	}
	
	/**
	 * Turns the numeric id into its preference key through getKeys() and reads that key from the
	 * holder. The old flag is passed on unchanged.
	 */
	public Object getSettingValue(int id, boolean old){
		if(id < 0 || id> settingTypes.length){
			throw new IllegalArgumentException("wrong id, use the ones defined in MxMSettingHolder");
		}
		return getValue(getKeys()[id], old);
	}

	public Object getSetting(int id) {
		return getSettingValue(id, false);
	}

	/** The app-wide store (MxmApplication.getPreferenceStore()). */
	public static MxmSettings getPreferenceStore() {
		return MxmApplication.getPreferenceStore();
	}
	
	/** Whether the user turned the community (contribute) menus off; stored under its own key. */
	public boolean isCrowdDisabled() {
		// This key is not one of the numbered ids, so it has no entry in the defaults array and
		// falls back to false.
		return preferences.getBoolean("crowd_disabled", false);
	}

	/**
	 * Reads id 30 from the app-wide store rather than from this instance; the default for that id
	 * is false.
	 */
	public boolean isFlagSet() {
		return (Boolean)MxmApplication.getPreferenceStore().getSetting(30);
	}

	/** Set the gapless playback state
	 * @param value New state to be set.
	 */
	public void setGaplessPlayback(boolean value) {
		preferences.edit().putBoolean("gapless_playback", value).commit();
	}

	/** Get the gapless playback state
	 * @return A boolean value - true if Gapless playback is enabled in settings, 
	 *  otherwise false
	 */
	public boolean getGaplessPlayback() {
		// From Marshmallow on, the stored value is ignored and false is returned, even after
		// setGaplessPlayback(true).
		if(UiUtils.isMarshmallowOrLater()) {
			return false;
		}
		return preferences.getBoolean("gapless_playback", defaultGapless);
	}
	
	/**
	 * Sets ids 25, 27, 28, 29 and 33 to 1, and disableExtras sets the same five to 0.
	 * areExtrasEnabled checks only 27, 28 and 29.
	 */
	public void enableExtras(){
		setValue(25, 1,true);
		setValue(27, 1,true);
		setValue(29, 1,true);
		setValue(28, 1,true);
		setValue(33, 1,true);
	}
	
	public void disableExtras(){
		setValue(25, 0,true);
		setValue(27, 0,true);
		setValue(29, 0,true);
		setValue(28, 0,true);
		setValue(33, 0,true);
	}
	
	public boolean areExtrasEnabled(){
		// Returns true only when ids 27, 28 and 29 all equal 1. With the -1 defaults, or after
		// disableExtras, the result is false.
		return (Integer)getSetting(27)==1 && (Integer)getSetting(29)==1 && (Integer)getSetting(28)==1;
	}
	
	public static enum Language2{
		DEFAULT(null),
		EN(Locale.ENGLISH),
		IT(Locale.ITALIAN),
		DE(Locale.GERMAN),
		ES(new Locale("es", "ES")),
		PT(new Locale("pt", "PT")),
		FR(Locale.FRENCH),
		PL(new Locale("pl")),
		ID(new Locale("id")),
		;
		String langName;
		Locale locale;
		Language2(Locale locale){
			// The name is the locale's own display name, capitalized; Locale.GERMAN gives
			// "Deutsch". DEFAULT has no locale and gets the fixed name "Default".
			this.langName=locale==null?"Default":StringHelper.capitalize(locale.getDisplayName(locale));
			this.locale=locale;
		}

		public String getLanguageName(){
			return langName;
		}

		public Locale getLocale() {
			return locale;
		}
		
		/**
		 * Use this key to store your settings, the key is the locale key if you need the custom default provide
		 * specific resources you should check at getLocale() if == null then you are on default, otherwise you can read this value
		 */
		public String getLocaleKey() {
			// The region is dropped, so ES and PT store "es" and "pt".
			if(locale==null){
				return "default";
			}else{
				return locale.getLanguage();
			}
		}
		
		@Override
		public String toString() {
			return getLanguageName();
		}
		
		/**
		 * Returns the index in userLanguageList of the stored language key, or 0 if none matches.
		 */
		public static int getSelectedUserLanguageIndex(){
			// Scans userLanguageList in order; a key that matches nothing gives 0, which is
			// DEFAULT's position.
			String key = (String)MxmApplication.getPreferenceStore().getSetting(35);
			for(int i=0;i<userLanguageList.length;i++){
				if(userLanguageList[i].getLocaleKey().equals(key)){
					return i;
				}
			}
			return 0;
		}

		
		public static Language2 getSelectedUserLanguage(){
			String key = (String)MxmApplication.getPreferenceStore().getSetting(35);
			return getByKey(key);
		}
		
		public static Language2 getByKey(String key){
			// Compares the key with each constant's key in turn, and any unlisted key, such as
			// "ja", gives DEFAULT. key must not be null, because equals is called on it.
			if(key.equals(DEFAULT.getLocaleKey())){
				return DEFAULT;
			}
			if(key.equals(EN.getLocaleKey())){
				return EN;
			}
			if(key.equals(IT.getLocaleKey())){
				return IT;
			}
			if(key.equals(DE.getLocaleKey())){
				return DE;
			}
			if(key.equals(ES.getLocaleKey())){
				return ES;
			}
			if(key.equals(PT.getLocaleKey())){
				return PT;
			}
			if(key.equals(FR.getLocaleKey())){
				return FR;
			}
			if(key.equals(ID.getLocaleKey())){
				return ID;
			}
			if(key.equals(PL.getLocaleKey())){
				return PL;
			}
			return DEFAULT;
		}

		/**
		 * Holds the display names in the same order as userLanguageList, so position i in this
		 * array names userLanguageList[i].
		 */
		public static String [] userLanguageListString = {
			DEFAULT.toString(),
			EN.toString(),
			IT.toString(),
			DE.toString(),
			ES.toString(),
			PT.toString(),
			FR.toString(),
			PL.toString(),
			ID.toString()
		};
		
		public static Language2 [] userLanguageList = {
			DEFAULT,
			EN,
			IT,
			DE,
			ES,
			PT,
			FR,
			PL,
			ID
		};	
	}

	/**
	 * These are the choices for id 39, which stores an ordinal and defaults to PLAY_VIDEO.
	 */
	public static enum ContextMenuItem{
		PLAY_VIDEO(R.string.context_menu_play_video),
		SHOW_LYRICS(R.string.context_menu_lyric_open),
		;

		public int id;
		ContextMenuItem(int id){
			this.id=id;
		}
		
		public String getName(Context ctx){
			if(ctx==null){
				return null;
			}
			return ctx.getString(id);
		}
		
		public static String getOrdinalName(Context ctx, int position){
			if(ctx==null || position >= values().length || position < 0){
				return null;
			}
			return ctx.getString(values()[position].id);
		}
		
		/**
		 * Gives an ordinal's position in getSupportedValues, or -1 if the item is not supported.
		 * position must be a valid ordinal, since values()[position] is read before the search.
		 * Both lists currently have the same order, so 1 maps to 1.
		 */
		public static int indexFromOrdinalToSupport(int position){
			ContextMenuItem [] supportedValues =  getSupportedValues();
			for(int i = 0; i<supportedValues.length;i++){
				if(values()[position]==supportedValues[i]){
					return i;
				}
			}
			return -1;
		}
		
		public static String [] getSupportedNames(Context ctx){
			ContextMenuItem [] supportedValues =  getSupportedValues();
			String [] names = new String [supportedValues.length];
			for(int i = 0; i<supportedValues.length;i++){
				names[i]=ctx.getString(supportedValues[i].id);
			}
			return names;
		}
		
		public static ContextMenuItem[] getSupportedValues(){
			return new ContextMenuItem[]{
				PLAY_VIDEO, SHOW_LYRICS,
			};
		}
	}

	/**
	 * These are the choices for id 38, stored as an ordinal; the helpers work like
	 * ContextMenuItem's, and getSupportedNames needs a non-null ctx.
	 */
	public static enum EqualizerType {
		SYSTEM_EQ(R.string.settings_equalizer_system),
		MXM_EQ(R.string.settings_equalizer_musixmatch),
		;

		public int id;
		EqualizerType(int id){
			this.id=id;
		}

		public String getName(Context ctx){
			if(ctx==null){
				return null;
			}
			return ctx.getString(id);
		}

		public static String getOrdinalName(Context ctx, int position){
			if(ctx==null || position >= values().length || position < 0){
				return null;
			}
			return ctx.getString(values()[position].id);
		}

		public static int indexFromOrdinalToSupport(int position){
			EqualizerType [] supportedValues =  getSupportedValues();
			for(int i = 0; i<supportedValues.length;i++){
				if(values()[position]==supportedValues[i]){
					return i;
				}
			}
			return -1;
		}

		public static String [] getSupportedNames(Context ctx){
			EqualizerType [] supportedValues =  getSupportedValues();
			String [] names = new String [supportedValues.length];
			for(int i = 0; i<supportedValues.length;i++){
				names[i]=ctx.getString(supportedValues[i].id);
			}
			return names;
		}

		public static EqualizerType[] getSupportedValues(){
			return new EqualizerType[]{
					SYSTEM_EQ, MXM_EQ
			};
		}
	}
	
	/**
	 * These are the font choices for id 20. Each one holds a normal name, a bold name, a
	 * normal-font file that is set only for Monospace, and a bold-font file.
	 */
	public static enum FontType {
		Monospace("monospace","monospace-Bold","monospace","monospace"),
		Cochin("Cochin","Cochin-Bold",null,"cochin-bold.otf"),
		Verdana("Verdana","Verdana-Bold",null,"verdana-bold.ttf"),
		Courier("Courier","Courier-Bold",null,"courier-bold.ttf"),
		Helvetica("Helvetica","Helvetica-Bold",null,"helvetica-bold.ttf"),
		TimesNewRomanPSMT("TimesNewRomanPSMT","TimesNewRomanPS-BoldMT",null,"timesnewromanPS-boldMT.ttf"),
		Baskerville("Baskerville","Baskerville-Bold",null,"baskerville-bold.ttf"),
		Georgia("Georgia","Georgia-Bold",null,"georgia-bold.ttf"),
		GillSans("GillSans","GillSans-Bold",null,"gill-sans-bold.ttf"),
		PalatinoRoman("Palatino-Roman","Palatino-Bold",null,"palatino-bold.ttf")
		
		;

		public String normal;
		public String bold;
		public String normalFileName;
		public String boldFileName;
		
		FontType(String normal, String bold, String normalFileName, String boldFileName){
			this.normal=normal;
			this.bold=bold;
			this.normalFileName=normalFileName;
			this.boldFileName=boldFileName;
		}
		
		/**
		 * Indexes getValues(), whose order follows the declaration, so a stored 2 gives "Verdana";
		 * a negative index gives null.
		 */
		public static String getNormalType(int i){
			if(i<=getValues().length && i>=0){
				return getValues()[i].normal;
			}
			return null;
		}
		
		public static String getBoldTypeFileName(int i){
			if(i<=getValues().length && i>=0){
				return getValues()[i].boldFileName;
			}
			return null;
		}		
		
		public static String getBoldType(int i){
			if(i<=getValues().length && i>=0){
				return getValues()[i].bold;
			}
			return null;
		}

		public static String[] getNames(){
			FontType [] types = getValues();
			String [] names =new String[types.length];
			for(int i=0;i<types.length;i++){
				names[i] = types[i].normal;
			}
			return names;
		}
		
		/**
		 * Builds a new array on each call, so every lookup above allocates one.
		 */
		public static FontType[] getValues() {
			return new FontType[] {Monospace, Cochin, Verdana ,Courier ,Helvetica ,TimesNewRomanPSMT ,Baskerville , Georgia, GillSans, PalatinoRoman};
		}
	}
	

}
