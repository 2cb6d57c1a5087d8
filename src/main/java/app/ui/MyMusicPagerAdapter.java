/*
 * A ViewPager adapter for the My Music tabs, which maps visible page positions to browser
 * fragments by type id. loadPreferences reads the tab order and the enabled flags from
 * SharedPreferences. getVisibleTypes filters the order down to the enabled types, and getItem,
 * getPageTitle and the lookup helpers all index into that filtered list. setChanged reloads the
 * preferences and makes getItemPosition ask the pager to rebuild its pages. saveState and
 * restoreState share a "changed" preference flag that decides whether saved fragment state is
 * restored.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.landalor.android.ui.fragment.mymusic.AlbumBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.ArtistBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.FolderBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.GenreBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.PlaylistBrowserFragment;
import com.landalor.android.ui.fragment.mymusic.TrackBrowserFragmentV2;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class MyMusicPagerAdapter extends FragmentPagerAdapter {
	
	private static String TAG = MyMusicPagerAdapter.class.getSimpleName();
	
	/**
	 * Static and loaded once on first construction, then indexed by type id rather than by page
	 * position.
	 */
	private static CharSequence []titles;
	
	private final int []orderArray;
	private final int []enabledArray;
	
	private final ViewPager pager;
	private FragmentManager fragmentManager;

	public static String prefsName = TAG + ".SHARED_PREF_MYMUSIC";
	public static String orderKey = prefsName + ".SHARED_PREF_MYMUSIC_ORDER";
	public static String enableKey = prefsName + ".SHARED_PREF_MYMUSIC_ENABLE";
	public static String changedKey = prefsName + ".SHARED_PREF_MYMUSIC_CHANGED";

	/**
	 * Type ids in page order; getItem maps 0 album, 1 genre, 2 artist, 3 folder, 4 tracks, 5
	 * playlist.
	 */
	public static final int[] defaultOrder = new int[] { 0, 2, 4, 5, 1, 3 };
	public static final int[] defaultEnabled = new int[] { 1, 1, 1, 1, 1, 1 };
	
	/**
	 * Static, so every instance shares it; it is recomputed only when an enable string is stored.
	 */
	private static int fragmentCount = 6; 
	
	private int pagerId = -1;
	
	private boolean dataChanged = false;
	
	boolean tablet;

	private WeakReference<Context> contextRef; 
	
	public MyMusicPagerAdapter(Context context, Fragment frag, ViewPager pager, int pagerId) {
		super(frag.getChildFragmentManager());
		
		contextRef = new WeakReference<Context>(context);
		
		this.pager = pager;
		
		// These fields are the static default arrays themselves, so loadPreferences writes the
		// stored values into those shared arrays.
		orderArray = defaultOrder;
		enabledArray = defaultEnabled;

		loadPreferences();

		fragmentManager = frag.getChildFragmentManager();
		
		this.pagerId = pagerId;
		
		if (titles == null)
			titles = context.getResources().getTextArray(R.array.fragment_mymusic_titles);
		
		tablet = AndroidUtils.isTablet(context);
	}

	private void loadPreferences(){
		if(contextRef.get() == null){
			return;
		}
		SharedPreferences shPref = PreferencesHelper.getPreferences(contextRef.get(), prefsName);
	
		String orderString = shPref.getString(orderKey, null);
		if (orderString != null) {
			int i = 0;
			String[] tempOrder = orderString.split("#");
			// For example "0#2#4#5#1#3" fills the six slots in turn; a non-numeric value or more
			// than six values throws.
			for (String value : tempOrder)
				orderArray[i++] = Integer.valueOf(value);
		}
	
		String enableString = shPref.getString(enableKey, null);
		if (enableString != null) {
			int i = 0;
			String[] tempEnable = enableString.split("#");
			for (String value : tempEnable)
				enabledArray[i++] = Integer.valueOf(value);
			
			// Counts the enabled flags, so {1,1,0,1,1,1} gives five pages.
			fragmentCount = 0;
			for (int value:enabledArray)
				if (value == 1)
					fragmentCount++;
		}
	}
	
	@Override
	public Fragment getItem(int position) {
		if (position >= fragmentCount)
			throw new IndexOutOfBoundsException("" + position);
		
		Fragment frag = null;
		
		int [] activeOrder = getVisibleTypes();

		// Unknown type ids fall through and return null.
		if (activeOrder[position] == 4) 
			frag = new TrackBrowserFragmentV2();
		else if (activeOrder[position] == 0) {
			// getItemPosition ignores its argument, so this tag ends in -1 or -2 depending on
			// dataChanged.
			String tag = "android:switcher:" + pagerId + ":" + getItemPosition(activeOrder[position]);
			frag = fragmentManager.findFragmentByTag(tag);
			if (frag != null) {
				Log.d("mymusic adapter", "album NOT NULL");
			}
			else 
				frag = new AlbumBrowserFragment();

			
		}
		else if (activeOrder[position] == 2)
			frag = new ArtistBrowserFragment();
		else if (activeOrder[position] == 5)
			frag = new PlaylistBrowserFragment();
		else if (activeOrder[position] == 1)
			frag = new GenreBrowserFragment();
		else if (activeOrder[position] == 3)
			frag = new FolderBrowserFragment();
		
		return frag;
	}

	/**
	 * Returns null when the type is not visible; otherwise it reuses or creates the fragment
	 * through instantiateItem.
	 */
	public Fragment findFragment(int type) { 
		if (indexOfType(type) < 0)
			return null;

		return (Fragment) instantiateItem(pager, indexOfType(type));
	}
	
	public int indexOfType(int type) {
		int index = -1;
		for (int i = 0; i < getCount(); i++) {
			if (getVisibleTypes()[i] == type) {
				index = i;
				break;
			}
		}
		
		return index;
	}

	public Fragment findFragmentAt(int position) { 
		return (Fragment) instantiateItem(pager, position);
	}

	private int[] getVisibleTypes() {
		// Filtering happens only when fewer pages than titles are enabled: order {0,2,4,5,1,3}
		// with flags {1,1,0,1,1,1} gives {0,2,5,1,3}.
		if (fragmentCount < titles.length) {
			int i = 0, j = 0; 
			
			int[] visible = new int[fragmentCount];
			
			for (int value:orderArray) {
				if (enabledArray[i] == 1)
					visible[j++] = value;
				
				i++;
			}
			
			return visible;
		} else
			return orderArray;
	}
	
	@Override
	public int getCount() {
		return fragmentCount;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		if (position >= fragmentCount)
			throw new IndexOutOfBoundsException("" + position);
		
		int [] activeOrder = getVisibleTypes();
		return ((String)titles[activeOrder[position]]).toUpperCase();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// -2 and -1 are PagerAdapter's POSITION_NONE and POSITION_UNCHANGED; after
		// setChanged(true), every page is treated as removed and recreated on the next data-set
		// change.
		return dataChanged ? -2 : -1;
	}
	
	public void setChanged(boolean changed) {
		if (changed) {
			loadPreferences();
		}
		this.dataChanged = changed;
	}
	
	public ArrayList<Fragment> getFragments() {
		ArrayList<Fragment> frags = new ArrayList<Fragment>();
		for (int i = 0; i < fragmentCount; i++) {
			Fragment f = findFragmentAt(i);
			if (f != null)
				frags.add(f);
		}

		return frags;
	}
	
	/**
	 * Counts the enabled entries up to and including frag in the full order. For the default order
	 * with all enabled, frag 4 gives index 2, so isPageOf(2, 4) is true.
	 */
	public boolean isPageOf(int pos, int frag) {
		try {
			int actual = -1, newPos = -1;
			for (int i = 0; i < orderArray.length; i++) {
				if (enabledArray[i] == 1)
					newPos++;

				if (orderArray[i] == frag) {
					actual = i;
					break;
				}
			}

			// If frag is absent, actual stays -1, the lookup throws and false is returned.
			return enabledArray[actual] == 1 && pos == newPos;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public Parcelable saveState() {
        try {
        	// Clears the changed flag so that the next restore is allowed.
        	if(contextRef.get() != null){
	            SharedPreferences.Editor editor = PreferencesHelper.getPreferences(contextRef.get(), prefsName).edit();
	            editor.putBoolean(changedKey, false);
	            editor.apply();
        	}
            return super.saveState();
        }
        catch (Exception e) {
            AppLogger.errorWithThrowable(TAG, "Problem saving state, ending gracefully", e);
            return null;
        }
    }
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		// Saved pager state is restored only when the changed flag is unset; the flag is then
		// cleared either way.
		boolean restore = true;
		
		if(contextRef.get() != null){
			SharedPreferences sPref = PreferencesHelper.getPreferences(contextRef.get(), prefsName);
			if (!sPref.getBoolean(changedKey, false))
				restore = true;
			else
				restore = false;

			SharedPreferences.Editor ed = sPref.edit();
			ed.putBoolean(changedKey, false);
			ed.apply();
		}
		
		if (restore)
			super.restoreState(state, loader);
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);
	
	    // Give the saved fragment state the app's class loader
	    try {
	        // Reads a Fragment field by reflection; if that Bundle is present, its class loader is
	        // set. Any failure is logged and the fragment is still returned.
	        Field mSavedFragmentStateField = Fragment.class.getDeclaredField("\u037a");
	        mSavedFragmentStateField.setAccessible(true);
	
	        Bundle mSavedFragmentState = (Bundle) mSavedFragmentStateField.get(obj);
	        if(mSavedFragmentState !=null) {
	            mSavedFragmentState.setClassLoader(Fragment.class.getClassLoader());
	        }
	    }
	    catch (Exception e) {
	        AppLogger.error(TAG, "Could not get mSavedFragmentState field: " + e);
	    }
	    
	    return obj;
	}
}
