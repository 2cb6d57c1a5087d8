/*
 * Runs a mediation chain for one ad placement. AdPoolManager sorts the configured networks and
 * calls onNetworksSorted, and the controller then asks the pool for an ad from the network at the
 * current chain position. A filled request either goes to the AdEventListener as a UnifiedNativeAd
 * (NATIVE_AD mode) or is laid out as a banner or native view kept in currentView (VIEW mode). An
 * empty or failed request goes through onNoFill, which advances the position, wraps around and
 * gives up after a bounded number of full passes. The position and pass count are keyed by the tag
 * of the chain's first network, and any successful load clears the pass counts. In VIEW mode a
 * Timer re-requests the chain every 15 seconds until stopRefresh, and releaseAds destroys the
 * previous network's ad objects before each new load.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;

import android.graphics.Typeface;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.ui.AdResources.AdColors;
import app.ui.AdResources.AdIds;
import app.ui.AdResources.AdLayouts;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdBanner;
import com.inmobi.ads.InMobiNative;

public class MediationAdController implements NetworkOrderListener
{
	/**
	 * Ad objects of the network shown last, held only so that releaseAds can destroy or unregister
	 * them before the next network is tried.
	 */
	private InMobiNative inMobiAd;
	private FlurryAdNative flurryAd;
	private AdView facebookBanner;
	private NativeAd facebookNativeAd;
	private com.google.android.gms.ads.AdView adMobBanner;
	private NativeAppInstallAd adMobAppInstallAd;
	private NativeContentAd adMobContentAd;

	public static enum DisplayType
	{
		VIEW, NATIVE_AD
	}

	private boolean started;
	private boolean destroyed = false;
	/**
	 * The chain as last delivered to onNetworksSorted, in the order the pool sorted it; element
	 * 0's tag is the key for both maps below.
	 */
	private AdNetwork[] networks;
	/**
	 * Current position in the chain, keyed by the tag of networks[0]; seeded to 0 by
	 * onNetworksSorted and advanced by onNoFill.
	 */
	private HashMap<String, Integer> networkIndexes = new HashMap<String, Integer>();
	/**
	 * Number of times the chain has wrapped past its last network, keyed like networkIndexes;
	 * cleared in full by resetNetwork whenever any network fills.
	 */
	private HashMap<String, Integer> retryCounts = new HashMap<String, Integer>();
	private AdViewIds viewIds = new AdViewIds();
	private AdEventListener listener;
	private Timer refreshTimer;
	private FlurryAdBanner flurryAdHolder;
	private LayoutInflater inflater;
	private Context context;
	private TimerTask refreshTask;
	/**
	 * Held weakly so the controller does not keep the Activity alive; it is only read when a
	 * Flurry banner is about to be loaded.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Root view of the ad shown last, set by showBanner and showAdView; null until some ad has
	 * been shown.
	 */
	private View currentView;
	/**
	 * True only while a VIEW-mode refresh Timer is running, so stopRefresh has something to
	 * cancel.
	 */
	private boolean refreshing;
	private DisplayType displayType;

	private String placement;

	private int bannerSize;

	/**
	 * Takes its Context from AdPoolManager and defaults to handing native ads to the listener rather
	 * than building views.
	 */
	public MediationAdController(AdEventListener listener)
	{
		this.context = AdPoolManager.getInstance().getContext();
		this.inflater = LayoutInflater.from(this.context);
		this.listener = listener;
		this.displayType = DisplayType.NATIVE_AD;
	}

	/**
	 * Same as the one-argument constructor, but also keeps the Activity so Flurry banners can be
	 * loaded rather than skipped as no-fill.
	 */
	public MediationAdController(Activity context, AdEventListener adEventListener)
	{
		this(adEventListener);
		this.activityRef = new WeakReference<Activity>(context);
	}

	/**
	 * Checks the placement against the pool's weight map and starts requests on the first call
	 * only. Later calls just swap the placement field, which the running timer task reads on each
	 * tick. The returned view is whatever was shown last, so it is null before any ad has arrived.
	 */
	public View loadAd(String placement) throws IllegalArgumentException
	{
		AdLogger.logInfo("Trying ExampleAdChain for placement... " + placement);
		Map<String, ?> networkWeights = AdPoolManager.getInstance()
				.getNetworkWeights();

		// An unknown placement fails fast with the configured keys in the message, e.g. a map
		// holding "top" and "feed" reports [top, feed] (order follows the map).
		if (networkWeights.get(placement) == null)
		{
			String keys[] = networkWeights.keySet().toArray(
					new String[networkWeights.keySet().size()]);
			throw new IllegalArgumentException("AdsPosition " + placement
					+ " not present in the current configuration that contains "
					+ Arrays.toString(keys));
		}
		this.placement = placement;

		if (!started)
		{
			started = true;
			scheduleRefresh(0, 15 * 1000);
		}
		return currentView;
	}

	/**
	 * In VIEW mode a repeating Timer asks the pool to sort networks every repeat milliseconds,
	 * starting after delay. In NATIVE_AD mode a single request is made and repeat is ignored. Each
	 * request ends in onNetworksSorted on this object.
	 */
	private void scheduleRefresh(long delay, final long repeat)
	{
		if (displayType.equals(DisplayType.VIEW))
		{
			refreshTask = new TimerTask()
			{
				public void run()
				{
					AdPoolManager.getInstance()
							.requestNetworks(placement, MediationAdController.this);
				}
			};
			// Each call creates a fresh Timer; the field keeps only the newest one, and that is
			// the one stopRefresh cancels.
			refreshTimer = new Timer("Timer - " + this.getClass().getName() + " ~ refreshAd");
			refreshTimer.scheduleAtFixedRate(refreshTask, delay, repeat);
			refreshing = true;
		}
		else
		{
			AdPoolManager.getInstance().requestNetworks(placement, this);
		}
	}

	/**
	 * Only the VIEW-mode timer is stopped; a request already handed to the pool still completes
	 * and may show an ad.
	 */
	public void stopRefresh()
	{
		if (refreshing)
		{
			if (refreshTimer != null)
			{
				refreshTimer.cancel();
				refreshTimer.purge();
				refreshTimer = null;
			}
			refreshing = false;
		}
	}

	/**
	 * Loads the network at the stored position for the current chain. It returns silently when no
	 * position was seeded, which happens when the first network's tag was null in
	 * onNetworksSorted.
	 */
	private void loadNextNetwork()
	{
		Integer index = networkIndexes.get(networks[0].getTag());
		if (index == null)
		{
			return;
		}

		final AdNetwork network = networks[index];

		int size = networks.length;

		// A Flurry banner needs an Activity. A controller built without one treats Flurry as a
		// no-fill and moves on to the next network in the chain.
		if (network.equals(AdNetwork.FLURRY)
				&& AdPoolManager.getInstance().getBannerType(placement).equals(AdFormat.BANNER))
		{
			if (activityRef != null)
			{
				Activity activity = activityRef.get();
				AdPoolManager.getInstance().setActivity(activity);
			}
			else
			{
				onNoFill(network);
				return;

			}
		}

		AdLogger.logInfo("Network = " + network + " -  Size = " + size + " - Index = "
				+ networkIndexes.get(networks[0].getTag()) + " - Position = " + placement
				+ " - Tag = " + networks[0].getTag());

		AdFormat bannerFormat = AdPoolManager.getInstance().getBannerType(placement);

		// A null entry in the chain shows the loader layout, tagged as NO_NEWTORK, instead of an
		// ad.
		if (network == null)
		{
			currentView = inflater.inflate(AdLayouts.mxmad_loader, null);
			showAdView(currentView, AdNetwork.NO_NEWTORK);
		}
		else
		{
			// The previous ad is destroyed before any new request, so at most one network's ad
			// objects are held at a time.
			releaseAds();
			try
			{
				switch (network)
				{
				case ADMOB:
					// Class.forName throws ClassNotFoundException when this network's SDK is not
					// packaged. That case is logged and the chain moves to the next network.
					Class.forName(AdNetwork.ADMOB.getClassName());
					if (bannerFormat.equals(AdFormat.BANNER))
					{
						loadAdMobBanner();
					}
					else if (bannerFormat.equals(AdFormat.NATIVE))
					{
						loadAdMobNative();
					}
					else
					{
						onNoFill(network);
					}
					break;
				case FACEBOOK:
					Class.forName(AdNetwork.FACEBOOK.getClassName());
					if (bannerFormat.equals(AdFormat.BANNER))
					{
						loadFacebookBanner();
					}
					else if (bannerFormat.equals(AdFormat.NATIVE))
					{
						loadFacebookNative();
					}
					else
					{
						onNoFill(network);
					}
					break;
				case FLURRY:
					Class.forName(AdNetwork.FLURRY.getClassName());
					if (bannerFormat.equals(AdFormat.BANNER))
					{
						loadFlurryBanner();
					}
					else if (bannerFormat.equals(AdFormat.NATIVE))
					{
						loadFlurryNative();
					}
					else
					{
						onNoFill(network);
					}
					break;
				case INMOBI:
					Class.forName(AdNetwork.INMOBI.getClassName());
					// InMobi is only used for native placements; a banner placement counts as
					// no-fill and the chain moves on.
					if (bannerFormat.equals(AdFormat.NATIVE))
					{
						loadInMobi();
					}
					else
					{
						onNoFill(network);
					}
					break;
				default:
					break;
				}
			}
			catch (ClassNotFoundException e)
			{
				AdLogger.logInfo(" SDK files does not exist in the app. Please add proper SDK.");
				// onNoFill() moves on to the next network in the chain.
				onNoFill(network);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				retryLater(true);
			}
		}
	}

	private void loadInMobi()
	{
		// Every load method follows the same contract: handleRequest gets the pooled entry and
		// returns false when the controller is no longer active, and cancel advances the chain
		// through onNoFill and, in NATIVE_AD mode, also reports onAdFailed.
		AdPoolManager.getInstance().requestAd(AdNetwork.INMOBI, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network, AdEntry adPoolEntry)
					{
						if (isActive())
						{
							try
							{
								// A fill resets the pass counters and drops the pool's chains for
								// this placement before the ad is used.
								resetNetwork(placement);

								InMobiNative nativeAd = (InMobiNative) adPoolEntry.getArgs()[0];

								if (displayType.equals(DisplayType.NATIVE_AD))
								{
									if (listener != null)
									{
										UnifiedNativeAd unifiedNativeAd = UnifiedNativeAd
												.fromInMobi(nativeAd);
										listener.onAdLoaded(unifiedNativeAd);
									}
									return true;
								}
								else
								{
									inMobiAd = nativeAd;
									// The InMobi content is parsed as a JSON string needing icon
									// and screenshots objects with a url, plus title, description
									// and cta; any missing key throws, and the catch below treats
									// that as a cancel.
									JSONObject content = new JSONObject((String) inMobiAd.getAdContent());
									JSONObject icon = content.getJSONObject("icon");
									JSONObject screenshots = content.getJSONObject("screenshots");
									String title = content.getString("title");
									String description = content.getString("description");
									String ctaText = content.getString("cta");

									View adView = inflater.inflate(viewIds.paddingBottom, null);

									// From here on, inside this block, placement names the local
									// TextView and not the placement field.
									TextView placement = (TextView) adView
											.findViewById(viewIds.gravity);
									placement.setTypeface(viewIds.regularTypeface);

									ImageView img = (ImageView) adView
											.findViewById(viewIds.paddingTop);
									ImageCacheManager.getInstance().loadImage(
											icon.getString("url"),
											img);

									img = (ImageView) adView
											.findViewById(viewIds.paddingLeft);

									ImageCacheManager.getInstance().loadImage(
											screenshots
													.getString("url"),
											img);

									img = (ImageView) adView.findViewById(viewIds.textAlign);

									if (img != null)
									{
										setPlaceholderColor(
												icon.getString("url"),
												img);
									}

									placement = (TextView) adView
											.findViewById(viewIds.maxLines);
									placement.setTypeface(viewIds.regularTypeface);
									placement.setText(title);

									placement = (TextView) adView
											.findViewById(viewIds.lineSpacing);
									placement.setTypeface(viewIds.regularTypeface);
									placement.setText(description);

									// The same click handler is set on the CTA button and on the
									// whole view, so a tap on either reports one click to InMobi.
									View.OnClickListener onClickListener = new View.OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
											inMobiAd.reportAdClick(null);
										}
									};

									Button ctaButton = (Button) adView
											.findViewById(viewIds.callToAction);
									ctaButton.setTypeface(viewIds.boldTypeface);
									ctaButton.setText(ctaText);
									ctaButton.setOnClickListener(onClickListener);

									adView.setOnClickListener(onClickListener);

									// Ties the view to the ad so the InMobi library can track it;
									// done after all content is filled in.
									InMobiNative.bind(
											adView, inMobiAd);

									showAdView(adView, AdNetwork.INMOBI);
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								// A failure while building the view is handled like an empty
								// response: the chain advances and, in NATIVE_AD mode, the
								// listener hears onAdFailed.
								cancel();
							}
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.INMOBI);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.INMOBI, placement);
							}
						}
					}
				});
	}

	/**
	 * Restarts the chain after an error: about one second later, with a 15 second repeat in VIEW
	 * mode.
	 */
	private void retryLater(final boolean error)
	{
		postRefresh(error, 15 * 1000);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. The delay is 1000 ms when error is true and 0 otherwise.
	 */
	private void postRefresh(final boolean error, final long time)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				scheduleRefresh(0, time);
			}
		}, error ? 1000 : 0);
	}

	private void loadFlurryNative()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.FLURRY, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network, AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);

							FlurryAdNative flurryAd = (FlurryAdNative) adPoolEntry.getArgs()[0];

							// In NATIVE_AD mode the ad goes to the listener wrapped as a
							// UnifiedNativeAd and no view is built or kept.
							if (displayType.equals(DisplayType.NATIVE_AD))
							{
								if (listener != null)
								{
									UnifiedNativeAd unifiedNativeAd = UnifiedNativeAd.fromFlurry(
											flurryAd, context);
									listener.onAdLoaded(unifiedNativeAd);
								}
								return true;
							}
							else
							{
								// The field is set first, because releaseAds later needs it to
								// remove the tracking view and destroy the ad.
								MediationAdController.this.flurryAd = flurryAd;
								View adView = inflater.inflate(viewIds.paddingBottom, null);

								LinearLayout choices = (LinearLayout) adView
										.findViewById(viewIds.flurryChoicesLayout);
								if (choices != null)
								{
									choices.setVisibility(View.VISIBLE);
								}

								// Each Flurry asset is optional and is only loaded when present;
								// the secImage asset fills the icon slot and also picks the
								// placeholder colour.
								if (MediationAdController.this.flurryAd.getAsset("secImage") != null)
								{
									ImageView icon = (ImageView) adView
											.findViewById(viewIds.paddingTop);
									MediationAdController.this.flurryAd.getAsset("secImage").loadAssetIntoView(icon);

									ImageView img = (ImageView) adView
											.findViewById(viewIds.textAlign);
									if (img != null)
									{
										setPlaceholderColor(
												MediationAdController.this.flurryAd.getAsset("secImage")
														.getValue(),
												img);
									}
								}

								ImageView cover = (ImageView) adView
										.findViewById(viewIds.paddingLeft);

								// The cover prefers secOrigImg and falls back to secHqImage; with
								// neither, the cover slot keeps its layout default.
								if (MediationAdController.this.flurryAd.getAsset("secOrigImg") != null)
								{
									MediationAdController.this.flurryAd.getAsset("secOrigImg")
											.loadAssetIntoView(cover);
								}
								else if (MediationAdController.this.flurryAd.getAsset("secHqImage") != null)
								{
									MediationAdController.this.flurryAd.getAsset("secHqImage")
											.loadAssetIntoView(cover);
								}

								if (MediationAdController.this.flurryAd.getAsset("headline") != null)
								{
									TextView placement = (TextView) adView
											.findViewById(viewIds.maxLines);
									placement.setTypeface(viewIds.regularTypeface);
									MediationAdController.this.flurryAd.getAsset("headline")
											.loadAssetIntoView(placement);
								}

								if (MediationAdController.this.flurryAd.getAsset("source") != null)
								{
									TextView placement = (TextView) adView
											.findViewById(viewIds.gravity);
									placement.setTypeface(viewIds.regularTypeface);
									MediationAdController.this.flurryAd.getAsset("source")
											.loadAssetIntoView(placement);
								}

								if (MediationAdController.this.flurryAd.getAsset("callToAction") != null)
								{
									Button ctaButton = (Button) adView
											.findViewById(viewIds.callToAction);
									ctaButton.setTypeface(viewIds.boldTypeface);
									MediationAdController.this.flurryAd.getAsset("callToAction")
											.loadAssetIntoView(ctaButton);
								}

								if (MediationAdController.this.flurryAd.getAsset("summary") != null)
								{
									TextView placement = (TextView) adView
											.findViewById(viewIds.lineSpacing);
									placement.setTypeface(viewIds.regularTypeface);
									MediationAdController.this.flurryAd.getAsset("summary")
											.loadAssetIntoView(placement);
								}

								// Registers the finished view with Flurry; releaseAds removes it
								// again before the ad is destroyed.
								MediationAdController.this.flurryAd.setTrackingView(adView);

								showAdView(adView, AdNetwork.FLURRY);
							}
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.FLURRY);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.FLURRY, placement);
							}
						}
					}
				});
	}

	private void loadFlurryBanner()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.FLURRY, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network, AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);
							// A Flurry banner entry carries two args: [0] is the LinearLayout to
							// display and [1] is the FlurryAdBanner kept so releaseAds can destroy
							// it.
							flurryAdHolder = (FlurryAdBanner) adPoolEntry.getArgs()[1];
							showBanner(
									(LinearLayout) adPoolEntry.getArgs()[0], AdNetwork.FLURRY,
									placement);
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.FLURRY);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.FLURRY, placement);
							}
						}
					}
				});
	}

	private void loadAdMobNative()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.ADMOB, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network, AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);

							com.google.android.gms.ads.formats.NativeAd admobAd = (com.google.android.gms.ads.formats.NativeAd) adPoolEntry.getArgs()[0];

							if (displayType.equals(DisplayType.NATIVE_AD))
							{
								if (listener != null)
								{
									UnifiedNativeAd unifiedNativeAd = UnifiedNativeAd
											.fromAdMob(admobAd);
									listener.onAdLoaded(unifiedNativeAd);
								}
								return true;
							}
							else
							{
								// In VIEW mode the layout depends on the AdMob format: content ads
								// get the content wrapper, and anything else is cast to an
								// app-install ad.
								if (admobAd instanceof NativeContentAd)
								{
									showAdMobContent(admobAd);
								}
								else
								{
									showAdMobAppInstall(admobAd);
								}
							}
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.ADMOB);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.ADMOB, placement);
							}
						}
					}
				});
	}

	/**
	 * Wraps the shared native layout in a NativeAppInstallAdView, so that the asset views it
	 * registers are descendants of the ad view. Each asset setter is called before the view is
	 * read back and filled in.
	 */
	private void showAdMobAppInstall(com.google.android.gms.ads.formats.NativeAd admobAd)
	{
		adMobAppInstallAd = (NativeAppInstallAd) admobAd;
		NativeAppInstallAdView admobView = (NativeAppInstallAdView) inflater.inflate(
				AdLayouts.mxmad_native_admob_app_install, null);
		admobView.addView(inflater.inflate(viewIds.paddingBottom, null));

		admobView.setHeadlineView(admobView.findViewById(viewIds.maxLines));
		((TextView) admobView.getHeadlineView()).setTypeface(viewIds.regularTypeface);
		((TextView) admobView.getHeadlineView()).setText(adMobAppInstallAd.getHeadline());

		admobView
				.setCallToActionView(admobView.findViewById(viewIds.callToAction));
		((Button) admobView.getCallToActionView()).setTypeface(viewIds.boldTypeface);
		((Button) admobView.getCallToActionView()).setText(adMobAppInstallAd.getCallToAction());

		admobView.setBodyView(admobView.findViewById(viewIds.lineSpacing));
		((TextView) admobView.getBodyView()).setTypeface(viewIds.regularTypeface);
		((TextView) admobView.getBodyView()).setText(adMobAppInstallAd.getBody());

		ImageView icon = (ImageView) admobView.findViewById(viewIds.paddingTop);

		// Without an icon, the first image fills the icon slot. With no images either, the icon
		// slot is hidden.
		if (adMobAppInstallAd.getIcon() == null)
		{
			if (adMobAppInstallAd.getImages().size() > 0)
			{
				admobView.setImageView(icon);
				ImageCacheManager.getInstance().loadImage(
						adMobAppInstallAd.getImages().get(0).getUri().toString(),
						(ImageView) admobView.getImageView());

				ImageView img = (ImageView) admobView.findViewById(viewIds.textAlign);
				if (img != null)
				{
					setPlaceholderColor(
							adMobAppInstallAd.getImages().get(0).getUri().toString(),
							img);
				}
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		else
		{
			admobView.setIconView(icon);

			ImageCacheManager.getInstance().loadImage(
					adMobAppInstallAd.getIcon().getUri().toString(),
					(ImageView) admobView.getIconView());

			ImageView img = (ImageView) admobView.findViewById(viewIds.textAlign);
			if (img != null)
			{
				setPlaceholderColor(
						adMobAppInstallAd.getIcon().getUri().toString(),
						img);
			}
		}

		// The first image also goes to the cover slot. Calling setImageView again replaces any
		// registration made in the icon fallback above.
		if (adMobAppInstallAd.getImages().size() > 0)
		{
			admobView.setImageView(admobView.findViewById(viewIds.paddingLeft));
			ImageCacheManager.getInstance().loadImage(
					adMobAppInstallAd.getImages().get(0).getUri().toString(),
					(ImageView) admobView.getImageView());
		}

		// setNativeAd comes last so that AdMob sees every asset view registered above.
		admobView.setNativeAd(adMobAppInstallAd);

		showAdView(admobView, AdNetwork.ADMOB);
	}

	/**
	 * Mirrors showAdMobAppInstall for content ads, using the logo where the app-install path uses
	 * the icon.
	 */
	private void showAdMobContent(com.google.android.gms.ads.formats.NativeAd admobAd)
	{
		adMobContentAd = (NativeContentAd) admobAd;
		NativeContentAdView admobView = (NativeContentAdView) inflater.inflate(
				AdLayouts.mxmad_native_admob_content, null);
		admobView.addView(inflater.inflate(viewIds.paddingBottom, null));

		admobView.setHeadlineView(admobView.findViewById(viewIds.maxLines));
		((TextView) admobView.getHeadlineView()).setTypeface(viewIds.regularTypeface);
		((TextView) admobView.getHeadlineView()).setText(adMobContentAd.getHeadline());

		admobView
				.setCallToActionView(admobView.findViewById(viewIds.callToAction));
		((Button) admobView.getCallToActionView()).setTypeface(viewIds.boldTypeface);
		((Button) admobView.getCallToActionView()).setText(adMobContentAd.getCallToAction());

		admobView.setBodyView(admobView.findViewById(viewIds.lineSpacing));
		((TextView) admobView.getBodyView()).setTypeface(viewIds.regularTypeface);
		((TextView) admobView.getBodyView()).setText(adMobContentAd.getBody());

		ImageView icon = (ImageView) admobView.findViewById(viewIds.paddingTop);

		if (adMobContentAd.getLogo() == null)
		{

			if (adMobContentAd.getImages().size() > 0)
			{
				admobView.setImageView(icon);
				ImageCacheManager.getInstance().loadImage(
						adMobContentAd.getImages().get(0).getUri().toString(),
						(ImageView) admobView.getImageView());

				ImageView img = (ImageView) admobView.findViewById(viewIds.textAlign);
				if (img != null)
				{
					setPlaceholderColor(
							adMobContentAd.getImages().get(0).getUri().toString(),
							img);
				}
			}
			else
			{
				icon.setVisibility(View.GONE);
			}
		}
		else
		{
			admobView.setLogoView(icon);

			ImageCacheManager.getInstance().loadImage(
					adMobContentAd.getLogo().getUri().toString(),
					(ImageView) admobView.getLogoView());

			ImageView img = (ImageView) admobView.findViewById(viewIds.textAlign);
			if (img != null)
			{
				setPlaceholderColor(adMobContentAd.getLogo().getUri().toString(), img);
			}
		}

		if (adMobContentAd.getImages().size() > 0)
		{
			admobView.setImageView(admobView.findViewById(viewIds.paddingLeft));
			ImageCacheManager.getInstance().loadImage(
					adMobContentAd.getImages().get(0).getUri().toString(),
					(ImageView) admobView.getImageView());
		}

		admobView.setNativeAd(adMobContentAd);

		showAdView(admobView, AdNetwork.ADMOB);
	}

	/**
	 * Destroys every ad object held from the last load and nulls its field. The AdMob native
	 * destroys and the Flurry removeTrackingView have their own catches, so their failures still
	 * let the field be cleared. Any other failure skips the rest of the list.
	 */
	private void releaseAds()
	{
		try
		{
			if (adMobBanner != null)
			{
				adMobBanner.destroy();
				adMobBanner = null;
			}

			if (adMobAppInstallAd != null)
			{
				try
				{
					adMobAppInstallAd.destroy();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				adMobAppInstallAd = null;
			}

			if (adMobContentAd != null)
			{
				try
				{
					adMobContentAd.destroy();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				adMobContentAd = null;
			}

			if (flurryAdHolder != null)
			{
				flurryAdHolder.destroy();
				flurryAdHolder = null;
			}

			if (flurryAd != null)
			{
				try
				{
					flurryAd.removeTrackingView();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				flurryAd.destroy();
				flurryAd = null;
			}

			if (facebookBanner != null)
			{
				facebookBanner.destroy();
				facebookBanner = null;
			}

			if (facebookNativeAd != null)
			{
				facebookNativeAd.unregisterView();
				facebookNativeAd.destroy();
				facebookNativeAd = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posted 100 ms later on the current thread's Looper. It advances the position for the current
	 * chain and loads the next network. Wrapping past the end starts a new pass, and the count of
	 * passes stops the chain after the fifth pass.
	 */
	private void onNoFill(AdNetwork network)
	{
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				String networkTag = networks[0].getTag();
				Integer index = networkIndexes.get(networkTag);
				if (index == null)
				{
					return;
				}
				Integer newIndex = index + 1;
				Integer numOfAttempt = null;
				// Example with 3 networks: a no-fill at index 2 gives 3 > 2, so the index wraps to
				// 0 and the count goes from none to 1, logged as attempt 2 of 5. After the count
				// reaches 4, the next wrap returns without loading anything.
				if (newIndex > networks.length - 1)
				{
					newIndex = 0;
					/*** extra logic to retry requesting cycle **/
					if (retryCounts.get(networkTag) == null)
					{
						numOfAttempt = 1;
						retryCounts.put(networkTag, numOfAttempt);
					}
					else
					{
						if (retryCounts.get(networkTag) >= 4)
						{
							return;
						}
						else
						{
							numOfAttempt = retryCounts.get(networkTag) + 1;
							retryCounts.put(networkTag, numOfAttempt);
						}
					}
				}

				if (numOfAttempt != null)
				{
					AdLogger.logInfo("No fill for " + networkTag + " - Attempt number " + (numOfAttempt + 1)
							+ " of 5 retries.");
				}

				// The index is stored before loadNextNetwork reads it back through the same tag.
				networkIndexes.put(networkTag, newIndex);
				loadNextNetwork();
			}
		}, 100);
	}

	// Picks one of five placeholder colours from the length of the given string
	private void setPlaceholderColor(String value, ImageView view)
	{
		int index = (value.length() % 5) + 1;

		view.setBackgroundColor(view.getResources()
				.getColor(
						index == 1 ? AdColors.mxm_ad_1 : (index == 2 ? AdColors.mxm_ad_2
								: (index == 3 ? AdColors.mxm_ad_3 : (index == 4
										? AdColors.mxm_ad_4 : AdColors.mxm_ad_5)))));
	}

	/**
	 * Callbacks that arrive when this is false leave the entry untouched and return false to the
	 * pool.
	 */
	private boolean isActive()
	{
		return !destroyed && this.listener != null;
	}

	private void loadAdMobBanner()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.ADMOB, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network,
							AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);
							adMobBanner = (com.google.android.gms.ads.AdView) adPoolEntry
									.getArgs()[0];
							showBanner(adMobBanner, AdNetwork.ADMOB, placement);
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.ADMOB);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.ADMOB, placement);
							}
						}
					}
				});
	}

	/**
	 * Puts a network's banner view into one of the banner layouts and makes that the current view.
	 * The layout is chosen by bannerSize, falling back to the wrap layout when it matches none of
	 * the three sizes. It then adds the optional debug label and close button and reports
	 * onAdRequested.
	 */
	private void showBanner(final View banner, AdNetwork network, String placement)
	{
		AdFormat format = AdPoolManager.getInstance().getBannerType(placement);

		int bannerType = AdLayouts.mxmad_banner_wrap;

		if (this.bannerSize == AdPoolManager.getInstance().BANNER_320x50)
		{
			bannerType = AdLayouts.mxmad_banner_50;
		}
		else if (this.bannerSize == AdPoolManager.getInstance().BANNER_320x90)
		{
			bannerType = AdLayouts.mxmad_banner_90;
		}
		else if (this.bannerSize == AdPoolManager.getInstance().BANNER_320x250)
		{
			bannerType = AdLayouts.mxmad_banner_250;
		}

		currentView = inflater.inflate(bannerType, null);
		RelativeLayout bannerHolder = (RelativeLayout) currentView.findViewById(AdIds.ad_banner);
		bannerHolder.removeAllViewsInLayout();
		try
		{
			// A View can have only one parent, so a pooled banner still attached elsewhere is
			// detached here, and only when it is a ViewGroup, before addView.
			if (banner.getParent() != null)
			{
				if (banner instanceof ViewGroup)
				{
					((ViewGroup) banner.getParent()).removeView(banner);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		bannerHolder.setGravity(Gravity.CENTER);
		bannerHolder.addView(banner);

		// When MXMAdManager reports ads enabled, a label shows network, format and ad unit id;
		// tapping the label hides it.
		if (MXMAdManager.getInstance().isAdsEnabled())
		{
			TextView bannerText = (TextView) currentView
					.findViewById(AdIds.ad_debug);
			bannerText.setText(network
					+ " "
					+ format
					+ "\n"
					+ AdPoolManager.getInstance().getAdUnitId(network,
							placement));
			bannerText.setVisibility(View.VISIBLE);

			bannerText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					view.setVisibility(View.GONE);
				}
			});
		}

		if (viewIds.underlined)
		{
			ImageButton close = (ImageButton) currentView.findViewById(AdIds.ad_close);
			close.setVisibility(View.VISIBLE);
			close.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Closing hides the banner and reports it to the listener as a failure with
					// NO_NEWTORK.
					currentView.setVisibility(View.GONE);
					if (listener != null)
					{
						listener.onAdFailed(AdNetwork.NO_NEWTORK, MediationAdController.this.placement);
					}
				}
			});
		}

		if (this.listener != null)
		{
			this.listener.onAdRequested(network, placement);
		}
	}

	private void loadFacebookNative()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.FACEBOOK, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network,
							AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);
							NativeAd nativeAd = (NativeAd) adPoolEntry
									.getArgs()[0];

							if (displayType.equals(DisplayType.NATIVE_AD))
							{
								if (listener != null)
								{
									UnifiedNativeAd unifiedNativeAd = UnifiedNativeAd
											.fromFacebook(nativeAd);
									listener.onAdLoaded(unifiedNativeAd);
								}
								return true;
							}
							else
							{
								facebookNativeAd = nativeAd;
								View adView = inflater.inflate(viewIds.paddingBottom,
										null);

								TextView placement = (TextView) adView
										.findViewById(viewIds.gravity);
								placement.setTypeface(viewIds.regularTypeface);

								// Only when the layout has a choices container does the Facebook
								// AdChoicesView get added and shown.
								LinearLayout choices = (LinearLayout) adView
										.findViewById(viewIds.facebookChoicesLayout);

								if (choices != null)
								{
									com.facebook.ads.AdChoicesView adChoices = new com.facebook.ads.AdChoicesView(
											context, facebookNativeAd);
									choices.addView(adChoices);
									choices.setVisibility(View.VISIBLE);
								}

								ImageView img;

								if (facebookNativeAd.getAdIcon() != null)
								{
									img = (ImageView) adView
											.findViewById(viewIds.paddingTop);

									ImageCacheManager.getInstance().loadImage(
											facebookNativeAd.getAdIcon()
													.getUrl(), img);

									img = (ImageView) adView
											.findViewById(viewIds.textAlign);

									if (img != null)
									{
										setPlaceholderColor(
												facebookNativeAd.getAdIcon()
														.getUrl(),
												img);
									}
								}

								if (facebookNativeAd.getAdCoverImage() != null)
								{
									img = (ImageView) adView
											.findViewById(viewIds.paddingLeft);

									ImageCacheManager.getInstance().loadImage(
											facebookNativeAd.getAdCoverImage()
													.getUrl(), img);
								}

								placement = (TextView) adView
										.findViewById(viewIds.maxLines);
								placement.setTypeface(viewIds.regularTypeface);
								placement.setText(facebookNativeAd.getAdTitle());

								placement = (TextView) adView
										.findViewById(viewIds.lineSpacing);
								placement.setTypeface(viewIds.regularTypeface);
								placement.setText(facebookNativeAd.getAdBody());

								// A null or empty body hides the body text view, so no blank line
								// is left in the layout.
								if (facebookNativeAd.getAdBody() == null
										|| facebookNativeAd.getAdBody().equals(""))
								{
									placement.setVisibility(View.GONE);
								}

								Button ctaButton = (Button) adView
										.findViewById(viewIds.callToAction);
								ctaButton.setTypeface(viewIds.boldTypeface);
								ctaButton.setText(facebookNativeAd.getAdCallToAction());

								// Makes the whole native view clickable for Facebook; releaseAds
								// later calls unregisterView before destroy.
								facebookNativeAd.registerViewForInteraction(adView);

								showAdView(adView, AdNetwork.FACEBOOK);
							}
							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.FACEBOOK);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.FACEBOOK, placement);
							}
						}
					}
				});
	}

	/**
	 * Clears the pass counts for every chain, not only this placement's, and asks the pool to drop
	 * its chains for the placement.
	 */
	private void resetNetwork(String placement)
	{
		retryCounts.clear();
		AdPoolManager.getInstance().removeNetworkChains(placement);

	}

	private void loadFacebookBanner()
	{
		AdPoolManager.getInstance().requestAd(AdNetwork.FACEBOOK, placement, bannerSize,
				new AdPoolListener()
				{
					@Override
					public boolean handleRequest(AdNetwork network,
							AdEntry adPoolEntry)
					{
						if (isActive())
						{
							resetNetwork(placement);
							facebookBanner = (AdView) adPoolEntry
									.getArgs()[0];
							showBanner(facebookBanner, AdNetwork.FACEBOOK, placement);

							return true;
						}
						else
						{
							return false;
						}
					}

					@Override
					public void cancel()
					{
						onNoFill(AdNetwork.FACEBOOK);

						if (displayType.equals(DisplayType.NATIVE_AD))
						{
							if (listener != null)
							{
								listener.onAdFailed(AdNetwork.FACEBOOK, placement);
							}
						}
					}
				});
	}

	/**
	 * Makes a fully built native view the current view, fills the optional debug label when ads
	 * are enabled, and reports onAdRequested. Unlike showBanner, it does not wrap the view.
	 */
	private void showAdView(View view, AdNetwork network)
	{
		AdFormat format = AdPoolManager.getInstance().getBannerType(placement);
		currentView = view;
		if (MXMAdManager.getInstance().isAdsEnabled())
		{
			TextView bannerText = (TextView) view.findViewById(AdIds.ad_debug);
			if (bannerText != null)
			{
				bannerText.setText(network
						+ " "
						+ format
						+ "\n"
						+ AdPoolManager.getInstance().getAdUnitId(network,
								placement));
				bannerText.setVisibility(View.VISIBLE);

				bannerText.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						view.setVisibility(View.GONE);
					}
				});

			}
		}

		if (this.listener != null)
		{
			this.listener.onAdRequested(network, placement);
		}
	}

	/**
	 * Pool callback with the sorted chain. The position is seeded to 0 only for a first-network
	 * tag not seen before, so a re-sort keeps its place in the chain and a null tag leaves nothing
	 * to load.
	 */
	@Override
	public void onNetworksSorted(AdNetwork[] array)
	{
		this.networks = array;

		String networkTag = array[0].getTag();
		if (networkTag != null && !networkIndexes.containsKey(networkTag))
		{
			networkIndexes.put(array[0].getTag(), 0);
		}

		loadNextNetwork();
	}

	/**
	 * The layout and view ids a native ad view is built from (AdResources), and the typefaces
	 * of its texts.
	 */
	static class AdViewIds {
		/**
		 * Inflated for every native view the InMobi, Flurry and Facebook paths build, and nested
		 * inside both AdMob wrappers.
		 */
		int paddingBottom = AdLayouts.mxmad_native;
		int gravity = AdIds.ad_attribution;
		int paddingTop = AdIds.ad_app_icon;
		int paddingLeft = AdIds.ad_image;
		/**
		 * Optional in the layout: every builder null-checks this view before setPlaceholderColor
		 * colours it.
		 */
		int textAlign = AdIds.ad_stars;
		int maxLines = AdIds.ad_headline;
		int lineSpacing = AdIds.ad_body;
		int callToAction = AdIds.ad_call_to_action;
		int flurryChoicesLayout = AdIds.ad_flurry;
		int facebookChoicesLayout = AdIds.ad_choices;
		Typeface regularTypeface = Typeface.DEFAULT;
		Typeface boldTypeface = Typeface.DEFAULT_BOLD;
		/** Whether banners get the close button (ad_close); nothing turns it on. */
		boolean underlined = false;
	}
}
