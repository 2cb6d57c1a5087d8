/*
 * Manages equalizer, bass boost and virtualizer effects bound to one audio session, along with
 * named equalizer presets kept in SharedPreferences. A lazily created singleton checks the
 * device's effect list, then initSession releases any old effects and builds an EqualizerControl
 * chosen by manufacturer plus the two strength controllers. It then loads user presets and
 * hardware preset indexes, and reapplies the stored enabled flag and current preset. User presets
 * are stored as a JSON array of names, and each has a presence flag and one integer per band;
 * hardware presets are addressed by index. getEqualizer and setEnabled throw until support was
 * detected and a session was initialized, so initSession must run first.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lint API-level warnings are suppressed here; the constructor checks the API level through
 * ViewUtils before it queries effects.
 */
@SuppressLint("NewApi")
public class AudioEffectManager {
	
	/**
	 * Static, so it is filled from the string array resource only once, by the first getInstance
	 * call that creates the singleton.
	 */
	private static String[] presetNames;
	
	/**
	 * Name of the last preset applied through usePreset, either a user preset key or a hardware
	 * preset name. EqualizerWrapper.enable reads it to reapply levels to a newly created effect.
	 */
	public String currentPreset;
	
	private static AudioEffectManager instance;
	/**
	 * Only the first call's context is used; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static AudioEffectManager getInstance(Context context){
		if(instance == null){ 
			instance = new AudioEffectManager(context);
			if(presetNames == null){
				
				presetNames = context.getResources().getStringArray(R.array.fragment_equalizer_presets_name);
			}

		}
		return instance;
	}

    /**
     * Set by the constructor's effect probe, merged with the stored flag by persistSupported, and
     * cleared when initSession fails; every getter and setEnabled checks it first.
     */
    private boolean supported = false;
	/**
	 * Priority passed to every effect constructor in this class, so all three effects ask for
	 * engine control at the same level.
	 */
	private static int priority = 1000;
    /**
     * Wraps any Exception or Error thrown while creating effects, keeping only its message.
     */
    public static class EqualizerInitException extends Exception {
        public EqualizerInitException() {
            super();
        }

        public EqualizerInitException(String message) {
            super(message);
        }
    }

    /**
     * Thrown when callers ask for effects before initSession has created them.
     */
    public static class NotInitializedException extends Exception {
    }

    /**
     * Its methods match the public methods of android's Equalizer, so the Equalizer subclasses
     * below satisfy it by inheritance, while EqualizerWrapper implements it by hand.
     */
    public interface EqualizerControl {
        public void release();

        public int setEnabled(boolean on);

        public boolean getEnabled();

        public short getNumberOfBands();

        public short[] getBandLevelRange();

        public short getBandLevel(short band);

        public void setBandLevel(short band, short level);

        public short getNumberOfPresets();

        public String getPresetName(short preset);

        public void usePreset(short preset);

    }

    /**
     * Adds no behaviour; it lets a plain platform Equalizer be handled as an EqualizerControl. The
     * constructor throws if the engine rejects the priority or session.
     */
    public class PlatformEqualizer extends Equalizer implements EqualizerControl {
        public PlatformEqualizer(int priority, int audioSession) throws IllegalStateException,
                IllegalArgumentException, UnsupportedOperationException, RuntimeException {
            super(priority, audioSession);
        }
    }

    /**
     * Adds nothing but its type, which restore() tests with instanceof so that it can toggle the
     * effect off and on before reapplying the preset.
     */
    public class SamsungEqualizer extends PlatformEqualizer {
        public SamsungEqualizer(int priority, int audioSession) throws IllegalStateException,
                IllegalArgumentException, UnsupportedOperationException, RuntimeException {
            super(priority, audioSession);
        }
    }

    // Keeps a session 0 equalizer for band levels and presets; the session-bound one exists only while enabled.
    public class EqualizerWrapper implements EqualizerControl {
        /**
         * Bound to session 0 and kept disabled; band counts, levels and preset names are read from
         * it, so they stay available while the session equalizer is released.
         */
        private Equalizer baseEqualizer;
        /**
         * Session-bound effect; null means disabled, which is exactly what getEnabled reports.
         */
        private Equalizer activeEqualizer;
        /**
         * Set to -1 by release; enable only creates the session effect for a positive id.
         */
        private int audioSession = -1;

        /**
         * The enable/disable pair is a trial run that makes an unusable session fail here as
         * EqualizerInitException instead of at first use. The catch blocks release the base
         * equalizer so that no native effect leaks.
         */
        public EqualizerWrapper(int audioSession) throws EqualizerInitException {
            AppLogger.info("AudioEffectManager", "create EqualizerWrapper");
            this.audioSession = audioSession;
            try {
                baseEqualizer = new Equalizer(priority, 0);
                baseEqualizer.setEnabled(false);
                enable();
                disable();
            } catch (Exception e) {
                release();
                throw new EqualizerInitException(e.getMessage());
            } catch (Error e) {
                release();
                throw new EqualizerInitException(e.getMessage());
            }
        }

        /**
         * Does nothing when the effect is already active or the session id is not positive. After
         * creating the effect it reapplies the manager's current preset through the outer
         * usePreset, so the new instance starts at the selected levels.
         */
        protected void enable() throws EqualizerInitException {
            if (activeEqualizer == null && audioSession > 0) {
                try {
                    activeEqualizer = new Equalizer(priority, audioSession);
                    activeEqualizer.setEnabled(true);
                } catch (Exception e) {
                    throw new EqualizerInitException(e.getMessage());
                } catch (Error e) {
                    throw new EqualizerInitException(e.getMessage());
                }
                AudioEffectManager.this.usePreset(currentPreset);
            }
        }

        /**
         * Band levels survive because the base equalizer received every change as well.
         */
        protected void disable() {
            if (activeEqualizer != null)
                activeEqualizer.release();
            activeEqualizer = null;
        }

        /**
         * Creation failure becomes -5 and success becomes 0; the manager's setEnabled ignores this
         * value.
         */
        @Override
        public int setEnabled(boolean on) {
            try {
                if (on)
                    enable();
                else
                    disable();
            } catch (EqualizerInitException e) {
                return -5;
            }
            return 0;
        }

        @Override
        public boolean getEnabled() {
            return (activeEqualizer != null);
        }

        @Override
        public short getNumberOfBands() {
            return baseEqualizer.getNumberOfBands();
        }

        /**
         * Prefers the live session effect when it exists and falls back to the base one.
         */
        @Override
        public short[] getBandLevelRange() {
            if (activeEqualizer != null)
                return activeEqualizer.getBandLevelRange();
            return baseEqualizer.getBandLevelRange();
        }

        /**
         * The base equalizer receives every setBandLevel and usePreset call, so it holds the same
         * levels as the active one.
         */
        @Override
        public short getBandLevel(short band) {
            return baseEqualizer.getBandLevel(band);
        }

        /**
         * Writes to both equalizers so that a later disable and enable keeps the levels. The null
         * checks cover the state after release.
         */
        @Override
        public void setBandLevel(short band, short level) {
            if (activeEqualizer != null)
                activeEqualizer.setBandLevel(band, level);
            if (baseEqualizer != null)
                baseEqualizer.setBandLevel(band, level);
        }

        @Override
        public short getNumberOfPresets() {
            return baseEqualizer.getNumberOfPresets();
        }

        @Override
        public String getPresetName(short preset) {
            return baseEqualizer.getPresetName(preset);
        }

        /**
         * Applied to both equalizers for the same reason as setBandLevel.
         */
        @Override
        public void usePreset(short preset) {
            if (activeEqualizer != null)
                activeEqualizer.usePreset(preset);
            if (baseEqualizer != null)
                baseEqualizer.usePreset(preset);
        }

        /**
         * Frees both native effects and resets the session to -1, so a later enable creates
         * nothing.
         */
        @Override
        public void release() {
            if (baseEqualizer != null)
                baseEqualizer.release();
            baseEqualizer = null;
            if (activeEqualizer != null)
                activeEqualizer.release();
            activeEqualizer = null;
            audioSession = -1;
        }
    }

    /**
     * Inner class that reads and writes the outer preferences under KEY_VIRTUALIZER_VALUE. If
     * creating the platform effect throws, the exception is dropped and the field stays null, so
     * later calls only update the stored value.
     */
    public class VirtualizerController {
		private Virtualizer virtualizer;
		private short strength; // 0 -> 1000
		/**
		 * Loads the saved strength first so the new effect starts from it.
		 */
		public VirtualizerController (int audioSession) {
			loadStrength();
			try {
				virtualizer = new Virtualizer(priority, audioSession);
				virtualizer.setStrength(strength);
			} catch (Exception e) {
			}
		}
		/**
		 * Defaults to 0 when nothing is stored; the cast is lossless because values are written
		 * from shorts.
		 */
		private void loadStrength() {
			if (preferences == null) return;
			strength = (short)preferences.getInt(KEY_VIRTUALIZER_VALUE, 0);
		}
		private void saveStrength() {
			if (preferences == null) return;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(KEY_VIRTUALIZER_VALUE, strength);
			editor.commit();
		}
		/**
		 * Returns the cached value, not a value read from the platform effect.
		 */
		public int getStrength() {
			return strength;
		}
		public int getMaxStrength() {
			return 1000;
		}
		public void setEnabled(boolean on) {
			if (virtualizer != null) {
				virtualizer.setEnabled(on);
			}
		}
		/**
		 * The value is cached and saved whether or not the platform call succeeds.
		 */
		public void setStrength(short strength) {
			this.strength = strength;
			if (virtualizer != null) {
				try {
					virtualizer.setStrength(strength);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			saveStrength();
		}
		public void release() {
			if (virtualizer != null) {
				virtualizer.release();
			}
			virtualizer = null;
		}
	}
	/**
	 * Same structure as VirtualizerController, with the strength stored under KEY_BASSBOOST_VALUE.
	 */
	public class BassBoostController {
		private BassBoost bassBoost;
		private short strength; // 0 -> 1000
		public BassBoostController (int audioSession) {
			loadStrength();
			try {
				bassBoost = new BassBoost(priority,audioSession);
				bassBoost.setStrength(strength);
			} catch (Exception e) {
			}
		}
		private void loadStrength() {
			if (preferences == null) return;
			strength = (short)preferences.getInt(KEY_BASSBOOST_VALUE, 0);
		}
		private void saveStrength() {
			if (preferences == null) return;
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(KEY_BASSBOOST_VALUE, strength);
			editor.commit();
		}
		public int getMaxStrength() {
			return 1000;
		}
		public int getStrength() {
			return strength;
		}
		public void setEnabled(boolean on) {
			if (bassBoost != null) {
				bassBoost.setEnabled(on);
			}
		}
		/**
		 * Values outside 0..1000 are ignored; for example 1200 returns without touching the cache,
		 * the effect or the preferences.
		 */
		public void setStrength(short strength) {
			if (strength < 0 || strength > getMaxStrength())
				return;
			this.strength = strength;
			if (bassBoost != null) {
				try {
					bassBoost.setStrength(strength);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			saveStrength();
		}
		public void release() {
			if (bassBoost != null) {
				bassBoost.release();
			}
			bassBoost = null;
		}
	}
	
	/**
	 * One preferences file named after the class, opened in the constructor. It is null only when
	 * the constructor got a null context, and then the controllers skip load and save.
	 */
	private SharedPreferences preferences;
	
	// EQ
	private int audioSession = -1;
	/**
	 * Chosen by createEqualizer; null before initSession and after release.
	 */
	private EqualizerControl equalizer;
	private BassBoostController bassBoost;
	private VirtualizerController virtualizer;
	
	
	// user_presets
	private static final String KEY_PRESENCE_PREFIX = "com.landalor.android.util.AudioEffectManager.EQUALIZER_PRESETS.KEY_PRESENCE.";
	private static final String KEY_BANDS_VALUE_PREFIX = "com.landalor.android.util.AudioEffectManager.EQUALIZER_PRESETS.BANDS_VALUE.";
	/**
	 * Holds a JSON array string of user preset names, written by saveKeys and read by loadKeys.
	 */
	private static final String KEY_KEYS_SET = "com.landalor.android.util.AudioEffectManager.EQUALIZER_PRESETS.KEYS_SET";
	/**
	 * Last applied preset name, so that loadPresets can restore the selection.
	 */
	private static final String KEY_CURRENT = "com.landalor.android.util.AudioEffectManager.EQUALIZER_PRESETS.CURRENT";
	private static final String KEY_VIRTUALIZER_VALUE = "com.landalor.android.util.AudioEffectManager.VIRTUALIZER.VALUE";			  
	private static final String KEY_BASSBOOST_VALUE = "com.landalor.android.util.AudioEffectManager.BASSBOOST.VALUE";			  
	/**
	 * The user's on/off choice as last written by setEnabled, read by isEnabled.
	 */
	private static final String KEY_ENABLED = "com.landalor.android.util.AudioEffectManager.ENABLED";		
	/**
	 * Sticky support flag; see persistSupported.
	 */
	private static final String KEY_SUPPORTED = "com.landalor.android.util.AudioEffectManager.SUPPORTED";		
	
	/**
	 * User presets by name, including "Manual", filled by loadPresets and savePreset.
	 */
	public HashMap<String,EqualizerPreset> presets;
	/**
	 * Hardware preset names mapped to their equalizer index, filled by loadPresets.
	 */
	public HashMap<String,Short> presetIndexes;
	
	/**
	 * Band levels for one named preset, in the units the equalizer uses. The array length is fixed
	 * from the band count at construction. With a null equalizer, name and array stay null and
	 * reset, load, save and capture return early.
	 */
	static class EqualizerPreset {
		private String name;
		private short[] bandLevels;
		public EqualizerPreset(String name, EqualizerControl eq) {
			if (eq == null) return;
			this.name = name;
			this.bandLevels = new short[eq.getNumberOfBands()];
		}
		/**
		 * Zero at every band gives a flat response; loadPresets uses it for the first "Manual"
		 * preset.
		 */
		public void reset() {
			if (bandLevels == null) return;
			for (int i = 0; i < bandLevels.length; i++) {
				bandLevels[i] = 0;
			}
		}
		/**
		 * Returns false when the presence flag is missing, so loadPresets skips a name that is
		 * listed but was never saved. Missing band entries read as 0.
		 */
		protected boolean load(SharedPreferences prefs) {
			if (prefs == null || bandLevels == null) return false;
			if (!prefs.getBoolean(presenceKey(name), false)) return false;
			for(int i = 0; i < bandLevels.length; i++) {
				bandLevels[i] = (short)prefs.getInt(bandsKey(name,i),0);
			}
			return true;
		}
		/**
		 * Copies the equalizer's current level for each band index into the array.
		 */
		protected boolean captureBandLevels(EqualizerControl eq) {
			if (bandLevels == null) return false;
			for(short band=0; band < bandLevels.length; band++) {
				bandLevels[band] = eq.getBandLevel(band);
			}
			return true;
		}
		/**
		 * Writes the presence flag and every band value in a single commit.
		 */
		protected boolean save(SharedPreferences prefs) {
			if (prefs == null || bandLevels == null) return false;
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(presenceKey(name), true);
			for(int i = 0; i < bandLevels.length; i++) {
				edit.putInt(bandsKey(name,i),bandLevels[i]);
			}
			edit.commit();
			return true;
		}
		/**
		 * Skipped silently when the band count differs; for example, levels saved for 5 bands are
		 * not applied when the equalizer now reports 6.
		 */
		protected void applyBandLevels(EqualizerControl eq) {
			if (eq == null) return;
			if (eq.getNumberOfBands() != bandLevels.length) return;
			for(short band=0; band < eq.getNumberOfBands(); band++) {
				eq.setBandLevel(band, bandLevels[band]);
			}
		}
	}

	
	private static String presenceKey(String name) {
		return KEY_PRESENCE_PREFIX + name;
	}
	/**
	 * Example: name "Jazz" and band 2 give KEY_BANDS_VALUE_PREFIX + "Jazz.2".
	 */
	private static String bandsKey(String name, int band) {
		return KEY_BANDS_VALUE_PREFIX + name + "." + band;
	}
	
	/**
	 * Requires a positive session id as well as an equalizer.
	 */
	public boolean isInitialized() {
		return audioSession>0 && equalizer != null;
	}
	public boolean isSupported() {
		return supported;
	}
	/**
	 * ORs the in-memory flag with the stored one and writes the result back, so once true has been
	 * stored it stays true across runs.
	 */
	public void persistSupported() {
		supported = supported || preferences.getBoolean(KEY_SUPPORTED, false);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putBoolean(KEY_SUPPORTED, supported);
		edit.commit();
	}
	/**
	 * Probes the effect descriptors for the equalizer type. ExceptionInInitializerError marks the
	 * device unsupported; other throwables are only logged, and supported keeps whatever the loop
	 * had set. It then opens the preferences, creates the preset maps and merges the stored
	 * support flag.
	 */
	private AudioEffectManager (Context context) {
		if(context==null) return;
		supported = false;
		try{
			if(ViewUtils.isApiAtLeast(Build.VERSION_CODES.GINGERBREAD)){
				for(AudioEffect.Descriptor desc : AudioEffect.queryEffects()) {

					// equalizer effect type
					if(desc.type.toString().equals("0bed4300-ddd6-11db-8f34-0002a5d5c51b")){
						supported =true;
					}
					
				}
			}

		}catch(ExceptionInInitializerError e){
			supported = false;
		}catch (Exception e) {
			AppLogger.errorWithThrowable("AudioEffectManager", e.getMessage(),e);
		}catch (Error e) {
			AppLogger.errorWithThrowable("AudioEffectManager", e.getMessage(),e);
		}
		preferences = context.getSharedPreferences("com.landalor.android.util.AudioEffectManager", ConfigManager.getPrefsMode());
		presets = new HashMap<String, AudioEffectManager.EqualizerPreset>();
		presetIndexes = new HashMap<String, Short>();
		persistSupported();
	}
	/**
	 * initSession uses this as an extra condition on turning effects on.
	 */
	public static boolean checkDeviceSupport(Context context){
		return InappHelper.isEqualizerAvailable(context);
	}
	/**
	 * Rebuilds the effects for the session already stored, with force set so that the early-return
	 * check is skipped.
	 */
	public void init(Context context) throws EqualizerInitException {
		initSession(context, audioSession, true);
	}
	/**
	 * Returns early only for the same, already set session without force. Otherwise old effects
	 * are released before new ones are created on the session. Any failure marks the device
	 * unsupported, persists that, and rethrows as EqualizerInitException.
	 */
	public void initSession(Context context, int audioSession, boolean force) throws EqualizerInitException {
		if (this.audioSession != -1 && this.audioSession == audioSession && !force) {
			return;
		}
		
		release();
		this.audioSession = audioSession;
		try {
			equalizer = createEqualizer(this.audioSession);
			bassBoost = new BassBoostController(this.audioSession);
			virtualizer = new VirtualizerController(audioSession);
			boolean isSupported = checkDeviceSupport(context);
			boolean eqEnabledPresentInPrefs = isEnabled();
			loadPresets();
			// setEnabled writes this result back to KEY_ENABLED, so a stored "on" becomes "off"
			// when checkDeviceSupport returns false.
			this.setEnabled(isSupported && eqEnabledPresentInPrefs && isEnabled());
			AppLogger.info("AudioEffectManager", "init Equalizer inizializzato con mAudioSession -> " + this.audioSession);
		}catch (Exception e) {
			AppLogger.errorWithThrowable("AudioEffectManager", "init Equalizer non izializzato correttamente", e);
			supported = false;
			persistSupported();
			throw new EqualizerInitException(e.getMessage());
		}catch (Error e) {
			AppLogger.errorWithThrowable("AudioEffectManager", "init Equalizer non izializzato correttamente", e);
			supported = false;
			persistSupported();
			throw new EqualizerInitException(e.getMessage());
		}
	}
	
	/**
	 * Checks support before initialization, so an unsupported device reports
	 * EqualizerInitException even when no session exists.
	 */
	public EqualizerControl getEqualizer() throws EqualizerInitException, NotInitializedException {
		if (!supported) throw new EqualizerInitException();
		if (!isInitialized()) throw new NotInitializedException(); 
		return equalizer;
	}
	public BassBoostController getBassBoost() throws EqualizerInitException, NotInitializedException {
		if (!supported) throw new EqualizerInitException();		
		if (bassBoost == null) throw new NotInitializedException(); 
		return bassBoost;
	}
	public VirtualizerController getVirtualizer() throws EqualizerInitException, NotInitializedException {
		if (!supported) throw new EqualizerInitException();
		if (virtualizer == null) throw new NotInitializedException();
		return virtualizer;
	}
	/**
	 * Reports the stored preference, not the live state of the effects.
	 */
	public boolean isEnabled() {
		return preferences.getBoolean(KEY_ENABLED, false);
	}
	/**
	 * Only acts when the stored flag is on. Instances of the marker subclass are turned off and on
	 * again, with errors ignored, and then the current preset is reapplied.
	 */
	public void restore() {
		if (equalizer == null) {
			return;
		}
		if (isEnabled()) {
			try {
				if (equalizer instanceof SamsungEqualizer) {
					setEnabled(false);
					setEnabled(true);
				}
				
			} catch (EqualizerInitException | NotInitializedException e) {
			}

			usePreset(getCurrentPreset());
			
		}
		
		
	}
	/**
	 * Stores the flag first, then switches all three effects.
	 */
	public void setEnabled(boolean enabled) throws EqualizerInitException, NotInitializedException {

		if (!supported) throw new EqualizerInitException();
		if (!isInitialized()) throw new NotInitializedException();
		preferences.edit()
		.putBoolean(KEY_ENABLED, enabled)
		.commit();
		equalizer.setEnabled(enabled);
		bassBoost.setEnabled(enabled);
		virtualizer.setEnabled(enabled);
	}
	
	/**
	 * Frees the native effects and sets the session to -1 so isInitialized turns false. The preset
	 * maps and currentPreset are kept.
	 */
	public void release() {
		if (equalizer != null) {
			equalizer.release();
		}
		if (bassBoost != null) {
			bassBoost.release();
		}
		if (virtualizer != null) {
			virtualizer.release();
		}
		equalizer = null;
		bassBoost = null;
		virtualizer = null;
		audioSession = -1;
		AppLogger.info("AudioEffectManager", "destroyEq()");
	}
	
	/**
	 * The manufacturer string is lowercased before matching. One manufacturer family gets
	 * EqualizerWrapper, another gets the marker subclass only from API 18 (JELLY_BEAN_MR2), and
	 * every other device gets PlatformEqualizer.
	 */
	public EqualizerControl createEqualizer(int audioSession) throws EqualizerInitException {
		String maker = Build.MANUFACTURER.toLowerCase();
		if (maker.contains("sony") || maker.equals("semc")) {
			return new EqualizerWrapper(audioSession);
		} else if (maker.contains("samsung") && ViewUtils.isApiAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			return new SamsungEqualizer(priority, audioSession);
		} else {
			return new PlatformEqualizer(priority, audioSession);
		}
	}

	
	/**
	 * Needs an initialized equalizer for band counts and preset names. A missing or unparsable key
	 * set is treated as a first run: a flat "Manual" preset is saved and listed. The current
	 * preset falls back to "Classical" when the hardware offers it, otherwise to "Manual".
	 */
	private void loadPresets() {
		if (!isInitialized() || preferences == null || presets == null || presetIndexes == null) {
			return;
		}

		String[] keys = loadKeys(preferences, KEY_KEYS_SET);
		if(keys == null){
			
			AppLogger.info("AudioEffectManager", "keys == null");
			EqualizerPreset preset = new EqualizerPreset("Manual", equalizer);
		    preset.reset();
		    preset.save(preferences);
		    presets.put("Manual",preset);
		    saveKeys(preferences,KEY_KEYS_SET,presets.keySet());
		}else{
			AppLogger.info("AudioEffectManager", "keys != null");
			for (String key : keys) {
				EqualizerPreset preset = new EqualizerPreset(key,equalizer);
				if (preset.load(preferences)){
					presets.put(key,preset);
				}
			}
		}
		
		// When a hardware name equals a user preset name, usePreset picks the user preset because
		// it checks presets first.
		short numPresets = equalizer.getNumberOfPresets();
		for (short i=0; i<numPresets; i++) {
			String eqKey = equalizer.getPresetName(i);

			presetIndexes.put(eqKey,i);
		}
		currentPreset = preferences.getString(KEY_CURRENT, "");
		
		if (StringHelper.isBlank(currentPreset)) {
			currentPreset = hasPreset("Classical") ? "Classical" : "Manual";
		}
		usePreset(currentPreset);
		
	}

	/**
	 * "Manual" lives in presets but is not counted as a user preset.
	 */
	public boolean isUserPreset(String preset) {
		
		if(preset == null || presets == null || presetIndexes == null){
			return false;
		}
		return presets.containsKey(preset) && !preset.equals("Manual");
	}
	
	/**
	 * True for names from either map, including "Manual" once it has been loaded.
	 */
	public boolean hasPreset(String preset) {
		if(preset == null || presets == null || presetIndexes == null){
			return false;
		}
		return presets.containsKey(preset) || presetIndexes.containsKey(preset);
	}
	
	public String[] getPresetNames() {
		if(presets == null || presetIndexes == null){
			return null;
		}
		int counter = 0;
		// Manual is counted once, through presets or an extra slot, and is skipped in the second
		// loop. Hardware names follow in HashMap order, which is unspecified.
		String[] array = new String[presets.size()+presetIndexes.size()+(presets.containsKey("Manual") ? 0 : 1)];
		
		// Manual always first
		array[counter++] = "Manual";
				
		// then hardware
		for (String n : presetIndexes.keySet())
			array[counter++] = new StringBuilder(n).toString();
		
		for (String n : presets.keySet())
			if (!n.equals("Manual")) 
				array[counter++] = new StringBuilder(n).toString();
				
		// Example: presets {Manual, Mine} and three hardware names give a length of 2+3+0=5,
		// ordered Manual, the three hardware names, then Mine.
		return array;
	}
	
	/**
	 * User presets are checked before hardware ones, and an unknown name returns without changing
	 * the selection. Platform errors are logged, yet the name is still recorded and persisted.
	 */
	public void usePreset(String preset) {
		if (preset == null) {
			return;
		}
		
		try {
			
			if (presets.containsKey(preset)) {
				EqualizerPreset eqPreset = presets.get(preset);
				if (equalizer != null)
					eqPreset.applyBandLevels(equalizer);
			} else if (presetIndexes.containsKey(preset)) {
				short numPres = presetIndexes.get(preset);
				AppLogger.info("AudioEffectManager","preset: "+numPres);
				if (equalizer != null) {
					
					AppLogger.info("AudioEffectManager","numPreset: "+equalizer.getNumberOfPresets());
					equalizer.usePreset(numPres);
				}
			} else {
				return;
			}
		

		
		}catch (Exception e) {
			AppLogger.errorWithThrowable("AudioEffectManager", e.getMessage(),e);
		}catch (Error e) {
			AppLogger.errorWithThrowable("AudioEffectManager", e.getMessage(),e);
		}
		
		// Persisted so that loadPresets can restore the selection in the next session.
		currentPreset = preset;
		preferences.edit()
			.putString(KEY_CURRENT, currentPreset)
			.commit();
	}
	
	public String getCurrentPreset() {
		return currentPreset;
	}
	
	/**
	 * For a user preset name, the current band levels are captured into it again. A hardware name
	 * is redirected to "Manual", so edits made on top of a hardware preset are saved there. A new
	 * name creates a preset and rewrites the key set. The final usePreset selects the saved preset
	 * and records it as current.
	 */
	public void savePreset(String preset) {
		if (preset == null) return;
		if (presets.containsKey(preset) ||
			presetIndexes.containsKey(preset)) {
			if (presetIndexes.containsKey(preset)) {
				preset = "Manual"; // Manual EQ
			}
			EqualizerPreset p = presets.get(preset);
			try {
				p.captureBandLevels(getEqualizer());
				p.save(preferences);
			} catch (EqualizerInitException e) {
				e.printStackTrace();
			} catch (NotInitializedException e) {
				e.printStackTrace();
			}
		} else {
			EqualizerPreset p = null;
			try {
				p = new EqualizerPreset(preset, getEqualizer()); 
				p.captureBandLevels(getEqualizer());
				p.save(preferences);
				presets.put(preset,p);
			} catch (EqualizerInitException e) {
				e.printStackTrace();
			} catch (NotInitializedException e) {
				e.printStackTrace();
			}
			saveKeys(preferences,KEY_KEYS_SET,presets.keySet());
		}
		usePreset(preset);
	}

	/**
	 * Hardware names and "Manual" are refused with false. Deleting the current preset switches to
	 * "Manual" first. Only the key set is rewritten; the preset's band entries stay in
	 * preferences. Otherwise it returns the supported flag, whether or not the name was present.
	 */
	public boolean deletePreset(String preset) {
		if (preset == null) return false;
		if (presetIndexes.containsKey(preset) ||
			preset.equals("Manual")) {
			return false;
		}
		if (presets.containsKey(preset)) {
			if (getCurrentPreset().equals(preset)) {
				usePreset("Manual");
			}
			presets.remove(preset);
			saveKeys(preferences,KEY_KEYS_SET,presets.keySet());
		}
		return supported;
	}
	/**
	 * Writing null for an empty set removes the key, so loadKeys then returns null and loadPresets
	 * treats the next load as a first run.
	 */
	static public void saveKeys(SharedPreferences sp, String key, Set<String> keys) {
		SharedPreferences.Editor editor = sp.edit();
		JSONArray jarray = new JSONArray();
		for (String k : keys) {
			 jarray.put(k);
		   }
		if(!keys.isEmpty()){
			editor.putString(key, jarray.toString());
		}else{
			editor.putString(key, null);
		}
		editor.commit();
	}
	/**
	 * Returns null when the key is absent or the stored JSON cannot be parsed.
	 */
	static public String[] loadKeys(SharedPreferences sp, String key) {
		String keysJson = sp.getString(key, null);
		String[] keys = null;
		if (keysJson != null) {
		   JSONArray arr;
		try {
			arr = new JSONArray(keysJson);
		
		   keys = new String[arr.length()];
		   for (int i=0; i < keys.length; i++) {
		      keys[i] = arr.optString(i);
		   }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		}
		return keys;
	}
	
	
	/**
	 * Shows a dialog that cannot be cancelled; its OK button dismisses it and finishes the
	 * activity. Returns the shown dialog, or null for a null activity.
	 */
	static public Dialog showInitErrorDialog(final Activity activity) {
		if (activity == null) return null;
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setTitle(activity.getString(R.string.fragment_equalizer_init_error_title));
		builder.setMessage(activity.getString(R.string.fragment_equalizer_init_error_body));
		builder.setPositiveButton(activity.getString(android.R.string.ok),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					dialog.dismiss();
					if (activity != null) {
						activity.finish();
					}
				} 
				catch (Exception e) {}
				catch (Error e) {}
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

}
