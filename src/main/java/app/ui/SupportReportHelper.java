package app.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.landalor.android.api.request.GCMApiRequest;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.vending.billing.util.Purchase;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds the support email intent and opens the track screen from activities, fragments or
 * non-activity contexts.
 */
public class SupportReportHelper
{
	/**
	 *	Add the intent to launch the email compose for support
	 * 	this add some useful values to the {@link Intent#EXTRA_TEXT}
	 * 	that can be helpful for sending the report
	 *
	 *	@param context
	 *			valid instance of {@link Context}.
	 *
	 *	@return An intent to email compose activity
	 */
	public static Intent createSupportIntent(final Context context)
	{
		// A null context yields a null intent, so callers must check before starting it.
		if (context == null) return null;

		final String androidId = DeviceIdProvider.getDeviceId(context, null);

		final String token = (String) ConfigManager.getValue("user_token");

		// Stays "undefined" if the GCM request throws. A null id is written as an empty field.
		String registrationId = "undefined";
		try
		{
			final GCMApiRequest gcmRegRequest = new GCMApiRequest(context);
			registrationId = gcmRegRequest.getRegistrationId();
		}
		catch (final Exception e)
		{
			AppLogger.errorWithThrowable("ReportHelper", "Problem reading registrationID", e);
		}

		// add some inapp identifications
		final String premiumEffectToken = InappHelper.getEqualizerToken(context);
		final String premiumUnlockToken = InappHelper.getFixCoverartToken(context);
		final String bundleEqCoverToken = InappHelper.getBundleEqCoverToken(context);
		final String passToken = InappHelper.getPassToken(context);
		final String allAccessProductId =  InappHelper.getRegPassCode(context);

		// ZZZ prints an RFC 822 offset such as "+0100", so local and remote times can be compared
		// across zones.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZ");

		// get all google accounts
		int emailAccounts = -1;
		try
		{
			Account[ ] accounts = AccountManager.get(context).getAccountsByType("com.google");
			for (Account account : accounts)
				Log.w("DEBUG", "Account: " + account.toString());
			emailAccounts = accounts.length;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}

		// Billing availability alone selects both the premium address and the premium subject.
		final boolean premiumSub = InappHelper.isBillingAvailable();
		final String userId = MXMCoreUser.getInstance(context).getUserId();
		final Purchase activePurchase = InappHelper.getActiveAdsFreePurchase(context);


		final Intent supportIntent = new Intent(Intent.ACTION_SENDTO);
		supportIntent.setType("text/plain");
		supportIntent.setData(Uri.parse(String.format("mailto:%s",
			context.getResources().getString(premiumSub ? R.string.mxm_support_premium_email : R.string.mxm_support_email))));

		// Subject precedence: premium, then lockscreen, then floating, then the default subject.
		supportIntent.putExtra(Intent.EXTRA_SUBJECT, premiumSub ? context.getString(R.string.mxm_support_premium_subject)
														: (AppLauncher.isLockscreenActive() ? context.getString(R.string.mxm_support_subject_lockscreen)
																		 : AppLauncher.isFloatingActive() ? context.getString(R.string.mxm_support_subject_floating)
																		 													: context.getString(R.string.mxm_support_subject) ));

		// form the text message and headers
		StringBuilder textMsg = new StringBuilder();
		// Each line is "[Key]: value\n". Fields not null-checked here, such as androidId and
		// token, print as "null" when null, because StringBuilder appends them that way.
		textMsg.append("[App]: ").append(MxmApplication.getOwnPackageName()).append("\n")
			.append("[Brand]: ").append(Build.BRAND).append("\n")
			.append("[Manufacturer]: ").append(Build.MANUFACTURER).append("\n")
			.append("[Model]: ").append(Build.MODEL).append("\n")
			.append("[AppVersion]: ").append(MxmApplication.getVersionString()).append("\n")
			.append("[OSVersion]: ").append(Build.VERSION.SDK_INT).append("\n")
			.append("[Root]: ").append(VariousUtils.getRootStatus()).append("\n")
			.append("[NotificationListener]: ").append(NotificationListenerHelper.isNotificationListenerEnabledSafely(context) ? "1" : "0").append("\n")
			.append("[DrawOver]: ").append(PermissionsHelper.canDrawOverlay(context) ? "1" : "0").append("\n")
			.append("[UserId]: ").append(userId != null ? userId : "").append("\n")
			.append("[LocalUserId]: ").append(UserAccountManager.buildCredentialString(context)).append("\n")
			.append("[GoogleAccounts]: ").append(emailAccounts).append("\n")
			.append("[DeviceId]: ").append(androidId).append("\n")
			.append("[UserToken]: ").append(token).append("\n")
			.append("[RegId]: ").append(registrationId != null ? registrationId : "").append("\n")
			.append("[Sideloaded]: ").append(VariousUtils.getNotFromPlayStoreFlag(context, MxmApplication.getOwnPackageName())).append("\n")
			.append("[Country]: ").append(VariousUtils.getCountryCode(context)).append("\n")
			.append("[Local Time]: ").append(format.format(new Date(System.currentTimeMillis()))).append("\n")
			.append("[Remote Time]: ").append(format.format(NetworkTime.getCurrentTime())).append("\n")
			.append("[OrderID-S]: ").append(activePurchase != null ? activePurchase.getOrderId() : "").append("\n")
			.append("[OrderID-E]: ").append(premiumEffectToken != null ? premiumEffectToken : "").append("\n")
			.append("[OrderID-F]: ").append(premiumUnlockToken != null ? premiumUnlockToken : "").append("\n")
			.append("[OrderID-L]: ").append(passToken != null ? passToken : "").append("\n")
			.append("[OrderID-B]: ").append(bundleEqCoverToken != null ? bundleEqCoverToken : "").append("\n")
			.append("[ProductID]: ").append(allAccessProductId != null ? allAccessProductId : "").append("\n");

		// The body ends with an open "[Message]: " label, so the user's text follows the headers.
		textMsg.append("\n")
			   .append("[Message]: ");

		supportIntent.putExtra(Intent.EXTRA_TEXT, textMsg.toString());

		// add the receipt
		if (activePurchase != null)
		{
			try
			{
				// The receipt file is overwritten on each call. If any step fails, the intent is
				// still returned, only without the attachment.
				final File f = new File(ShareUtils.getCacheFolder(context, false), "premium.receipt");
				final FileOutputStream fous = new FileOutputStream(f, false);
				fous.write(activePurchase.toJsonString().getBytes());
				fous.close();

				final Uri fileUri = ShareUtils.getFileUri(context, f);
				supportIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				ShareUtils.grantUriPermissionToActivities(context, fileUri, supportIntent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		return supportIntent;
	}

	/**
	 * Opens a {@link CrowdMenuSource} from the track screen.
	 *
	 * @param context
	 * 		valid instance of {@link Context}.
	 *
	 * @param track
	 * 		track to be sent to the destination screen.
	 *
	 * @param fromFloatingView
	 * 		set it to <code>true</code> if this was called from floating service, else <code>false</code>.
	 *
	 * @param source
	 *		{@link CrowdMenuSource.TrackCallback} to be informed
	 *		about the result of performed actions in the {@link CrowdMenuSource} activity
	 *
 	 */
	public static void openTrackActivity(final Context context, final ModelTrack track,
										 final boolean fromFloatingView,
										 final CrowdMenuSource.TrackCallback source)
	{
		// A null bundle makes the screen open with the PLAYER placement.
		openTrackActivityWithBundle(context, track, fromFloatingView, null, source);
	}

	/**
	 * Opens a {@link CrowdMenuSource} from the track screen.
	 *
	 * @param context
	 * 		valid instance of {@link Context}.
	 *
	 * @param track
	 * 		track to be sent to the destination screen.
	 *
	 * @param fromFloatingView
	 * 		set it to <code>true</code> if this was called from floating service, else <code>false</code>.
	 *
	 * @param floatingSnapshotBundle
	 * 		bundle passed on by the floating view, or <code>null</code>.
	 *
	 * @param source
	 *		{@link CrowdMenuSource.TrackCallback} to be informed
	 *		about the result of performed actions in the {@link CrowdMenuSource} activity
 	 */
	public static void openTrackActivityWithBundle(final Context context, final ModelTrack track,
												   final boolean fromFloatingView,
												   final Bundle floatingSnapshotBundle,
												   final CrowdMenuSource.TrackCallback source)
	{
		// A null context or failed intent build does nothing. Only an Activity gets request code
		// 369 back. Other contexts start without a result.
		if (context == null)
			return;

		final Intent intent = createTrackIntent(context, track, fromFloatingView, floatingSnapshotBundle, source);

		if (intent == null)
			return;

		if (context instanceof Activity)
		{
			((Activity) context).startActivityForResult(intent, 369);
		}
		else
		{
			context.startActivity(intent);
		}

	}

	/**
	 * Opens a {@link CrowdMenuSource} from the track screen.
	 *
	 * @param fragment
	 *        a valid instance of {@link Fragment}.
	 *
	 * @param track
	 *        track to be sent to the destination screen.
	 *
	 * @param fromFloatingView
	 *		set it to <code>true</code> if this was called from floating service, else <code>false</code>.
	 *
	 * @param source
	 *		{@link CrowdMenuSource.TrackCallback} to be informed
	 *		about the result of performed actions in the {@link CrowdMenuSource} activity
 	 */
	public static void openTrackActivityFromFragment(final Fragment fragment, final ModelTrack track,
													 final boolean fromFloatingView,
													 final CrowdMenuSource.TrackCallback source)
	{
		if (fragment == null)
			return;

		// A null activity makes createTrackIntent return null, so nothing starts.

		final Intent intent = createTrackIntent(fragment.getActivity(), track,
												fromFloatingView, null, source);

		if (intent == null)
			return;

		// Same request code as the Activity path, so one result handler serves both.
		fragment.startActivityForResult(intent, 369);
	}

	/**
	 * The floating flag extra is added only when true, so its absence means false. A non-null
	 * bundle starts a fresh task with the FLOATING placement; otherwise the placement is PLAYER.
	 * Any exception while building yields null.
	 */
	private static Intent createTrackIntent(final Context context, final ModelTrack track,
											final boolean fromFloatingView,
											final Bundle bundle,
											final CrowdMenuSource.TrackCallback source)
	{
		if (context == null)
			return null;

		try
		{
			final Intent intent = new Intent(context, CrowdMenuSource.class);

			if (fromFloatingView)
				intent.putExtra("extra_from_floating_view", fromFloatingView);

			if (bundle != null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.putExtra("extra_crowd_action_context", CrowdMenuHelper.ViewPlacement.FLOATING);
				intent.putExtra("extra_floating_report_bundle", bundle);
			}
			else
				intent.putExtra("extra_crowd_action_context", CrowdMenuHelper.ViewPlacement.PLAYER);

			// send the ModelTrack bundled with the intent extras.
			intent.putExtra("extra_model_track", track);
			intent.putExtra("extra_source", source);

			return intent;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
