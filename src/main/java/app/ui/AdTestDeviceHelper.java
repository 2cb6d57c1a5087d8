/*
 * Builds ad-request builders for two ad SDKs and a test-mode targeting object for a third, driven
 * by the shared MXMAdManager singleton. When it reports ads enabled, the device is registered as a
 * test device by its MD5-hashed Android ID, and any location it holds is attached. Callers take
 * the returned builder and add further options themselves.
 */
package app.ui;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.flurry.android.ads.FlurryAdTargeting;

public class AdTestDeviceHelper {
	
	/**
	 * When the manager reports ads enabled, the device is added as a test device, and any stored
	 * location is copied onto the builder.
	 */
	public static AdRequest.Builder buildAdRequestSettings(Context context) {
		AdRequest.Builder settings = new AdRequest.Builder();
		
		if (MXMAdManager.getInstance().isAdsEnabled()) {
			settings.addTestDevice(getHashedDeviceId(context));
		}
		
		if (MXMAdManager.getInstance().getLocation() != null) {
			settings.setLocation(MXMAdManager.getInstance().getLocation());
		}
		
		return settings;
	}
	
	/**
	 * Same steps as buildAdRequestSettings, applied to a publisher request builder.
	 */
	public static PublisherAdRequest.Builder buildAdRequestParams(Context context) {
		PublisherAdRequest.Builder params = new PublisherAdRequest.Builder();
		
		if (MXMAdManager.getInstance().isAdsEnabled()) {
			params.addTestDevice(getHashedDeviceId(context));
		}
		
		if (MXMAdManager.getInstance().getLocation() != null) {
			params.setLocation(MXMAdManager.getInstance().getLocation());
		}
		
		return params;
	}
	
	/**
	 * Returns null for a null context; otherwise the Android ID is hashed to uppercase hex, the
	 * form these SDKs match test devices against.
	 */
	private static String getHashedDeviceId(Context context) {
		if (context == null)
			return null;
		
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return AdTestDeviceHelper.md5Hex(androidId).toUpperCase();
	}
	
	public static FlurryAdTargeting createTestModeConfig() {
		FlurryAdTargeting config = new FlurryAdTargeting();
		
		if (MXMAdManager.getInstance().isAdsEnabled()) {
			config.setEnableTestAds(true);
		}
		
		return config;
	}
	
	/**
	 * Masking with 0xFF stops negative bytes sign-extending, and the loop pads each byte to two
	 * digits, so byte 0x0A becomes "0a" rather than "a". If MD5 is unavailable, the error is
	 * logged and "" is returned.
	 */
	public final static String md5Hex(String message) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			md.update(message.getBytes());
			byte[] hash = md.digest();
			
			StringBuffer hex = new StringBuffer();
			for (int i = 0; i < hash.length; i++) {
				String hs = Integer.toHexString(0xFF & hash[i]);
			
				while (hs.length() < 2)
					hs = "0" + hs;
			
				hex.append(hs);
			}
			
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(AdTestDeviceHelper.class.getSimpleName(), e.toString());
		}
		
		return "";
	}
	
	/**
	 * Registers the hashed ID with the Facebook Audience Network settings without checking whether
	 * ads are enabled.
	 */
	public static void addTestDevice(Context context) {
		com.facebook.ads.AdSettings.addTestDevice(getHashedDeviceId(context));
	}
	
}
