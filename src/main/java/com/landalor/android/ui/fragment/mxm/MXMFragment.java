/*
 * Gives app screens a shared base fragment that stacks the screen's content with an optional
 * loader, general-error layer and connection-error layer in one FrameLayout, and switches among
 * them so that the chosen layer is shown and the others are hidden. A subclass returns the view
 * made by Builder.build from onCreateView; onViewCreated then finds the content and loader views,
 * and the error layers are inflated from their ViewStubs only when first needed. Each lifecycle
 * callback is passed on to an optional FragmentLifecycleCallbacks listener, and a state key from
 * FragmentStateCache is restored in many callbacks and saved with the instance state. Bottom sheet
 * requests are tracked through requestCode and requestPending, which onActivityResult resets.
 * Foreground time is summed across recreation, and helpers cover the toolbar title, popup menus
 * and the host activity's event bus.
 */
package com.landalor.android.ui.fragment.mxm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.ui.ActionBarCompat;
import app.ui.R;
import app.ui.BaseApplication;
import app.ui.BaseBottomSheetDialog;
import app.ui.BottomSheetMenuFragment;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import android.support.v7.widget.PopupMenu;
import app.ui.FragmentLifecycleCallbacks;
import app.ui.FragmentStateCache;
import app.ui.ImageLoader;
import app.ui.MxmBaseActivity;
import app.ui.NetworkUtils;
import app.ui.Observer;
import android.support.v4.app.FragmentManager;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;

@SuppressLint("ValidFragment")
public class MXMFragment
	extends Fragment
	implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

	/**
	 * Static, so it is shared by every instance of this class and its subclasses;
	 * onCreateAnimation reads it on each fragment transition.
	 */
	private static boolean				animationEnabled		= true;

	/**
	 * Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, and with a null name it removes every
	 * back-stack entry; the pop runs synchronously, so the flag is in force while it runs. When
	 * run is false, each transition during the pop gets a zero-length animation. The flag is set
	 * back to true afterward whatever run was.
	 */
	public static void runWithoutAnimation(FragmentManager manager,
										   boolean				 run) {
		animationEnabled = run;
		manager.popBackStackImmediate(null, 1);
		animationEnabled = true;
	}

	/**
	 * Request code of the bottom sheet the fragment waits for; 666 is the default used by the show
	 * helpers and is set again in onActivityResult. It is saved and restored under
	 * "mBottomSheetRequestCode".
	 */
	private int							requestCode				= 666;
	/**
	 * True from a successful bottom sheet show until the matching onActivityResult; while it is
	 * true every show method returns false. It is not put in the saved state, so a recreated
	 * fragment starts with false.
	 */
	private boolean						requestPending			= false;

	/**
	 * Every callback checks this for null, so setLifecycleCallbacks may be called at any time or
	 * never.
	 */
	private FragmentLifecycleCallbacks listener;

	/**
	 * Set by ensureContentView from the view with id mxm_fragment_content. Non-null means the
	 * fragment has a content layer, which error-stub inflation and popup menus require.
	 */
	private View						contentView;

	/**
	 * Inflated lazily from its stub by ensureGeneralErrorView and set back to null in
	 * onDestroyView, so a new view inflates it again.
	 */
	protected View						generalErrorView;
	private TextView					generalErrorMsg;
	private TextView					generalErrorMsgSub;
	private ImageView					generalErrorIcon;

	/**
	 * Inflated lazily by ensureConnectionErrorView, which also attaches the tap-to-retry click
	 * handling.
	 */
	private View						connectionErrorView;
	private TextView					connectionErrorText;
	private TextView					connectionErrorTapToRetry;
	private ImageView					connectionErrorIcon;

	protected View						loaderView;

	/**
	 * Key for FragmentStateCache. Several creation callbacks overwrite it with restoreStateKey, so
	 * whichever of them runs with a saved bundle sets it. It is saved in onSaveInstanceState.
	 */
	private String						screenName				= null;

	/**
	 * Total time in milliseconds the fragment has been started. It is carried across recreation
	 * through the saved state and grows only when getForegroundTimeMillis(true) runs.
	 */
	private long						foregroundTimeMillis;
	/**
	 * Start of the current foreground interval: set in onStart and moved forward each time the
	 * interval is added to the total.
	 */
	private long						resumeTimeMillis;

	@Override
	public Animation onCreateAnimation(int		transit,
					   boolean	enter,
					   int		nextAnim) {

		if (!animationEnabled) {
			// An empty anonymous Animation with duration 0 makes the transition finish at once
			// instead of using the fragment's normal animation.
			Animation animation = new Animation() {};
			animation.setDuration(0);
			return animation;
		}

		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (listener != null) {
			listener.onAttach(this, activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (listener != null) {
			listener.onAttach(this, context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
		if (savedInstanceState != null) {
			// Falls back to 666 when the bundle has no saved code.
			requestCode = savedInstanceState.getInt("mBottomSheetRequestCode", 666);
			// getLong gives 0 when the key is absent, so a fragment with no saved time starts
			// counting from zero.
			foregroundTimeMillis = savedInstanceState.getLong("foreground_time_millis");
		}
		if (listener != null) {
			listener.onCreate(this, savedInstanceState);
		}
	}

	@Override
	public View onCreateView(LayoutInflater	inflater,
				  ViewGroup			container,
				  Bundle			savedInstanceState) {
		// Returns no view by default: a subclass builds and returns its own view, normally through
		// Builder.build, because onViewCreated expects a view with id mxm_fragment_content inside
		// it.
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
		return null;
	}

	@Override
	public void onViewCreated(View		view,
				  Bundle	savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
		// Both lookups need getView(), which is non-null from this point. Without them every
		// show/hide method finds no layers and does nothing.
		ensureContentView();
		ensureLoaderView();
		if (listener != null) {
			listener.onViewCreated(this, view);
		}
	}

	@Override
	public void onActivityCreated(Bundle outState) {
		super.onActivityCreated(outState);
		screenName = FragmentStateCache.restoreStateKey(this, outState);
		if (listener != null) {
			listener.onActivityCreated(this, outState);
		}
	}

	@Override
	public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
		return super.onGetLayoutInflater(savedInstanceState);
	}

	@Override
	public void onInflate(Context		context,
				  AttributeSet	attrs,
				  Bundle		savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
	}

	@Override
	public void onInflate(Activity		activity,
				  AttributeSet	attrs,
				  Bundle		savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		screenName = FragmentStateCache.restoreStateKey(this, savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (listener != null) {
			listener.onStart(this);
		}
		// The key is passed to FragmentStateCache.discardState after the listener's onStart. The
		// current time is then recorded as the start of the foreground interval used by
		// getForegroundTimeMillis.
		FragmentStateCache.discardState(this, screenName);
		resumeTimeMillis = System.currentTimeMillis();
	}

	@Override
	public void onResume() {
		super.onResume();
		// One variable holds the title and then the subtitle. A null from either getter leaves
		// that part of the toolbar as the host activity has it.
		String mxmTitle = getActionBarTitle();
		if (mxmTitle != null) {
			ToolbarUtils.setTitle(
				getHostActivity(),
				mxmTitle
			);
		}
		mxmTitle = getActionBarSubtitle();
		if (mxmTitle != null) {
			ToolbarUtils.setSubtitle(
				getHostActivity(),
				mxmTitle,
				TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity())
			);
		}
		if (listener != null) {
			listener.onResume(this);
		}
	}

	@Override
	public void onPause() {
		// On teardown callbacks the listener runs before super; on setup callbacks it runs after
		// super.
		if (listener != null) {
			listener.onPause(this);
		}
		super.onPause();
	}

	@Override
	public void onStop() {
		if (listener != null) {
			listener.onStop(this);
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		if (listener != null) {
			listener.onDestroyView(this);
		}
		// Recycling and cache clearing run while contentView is still held. clearContentView comes
		// last because getContentView reads the field.
		UiUtils.recycleViewTree(getContentView());
		// This clears the ImageLoader singleton's cache each time any fragment of this type loses
		// its view.
		ImageLoader.getInstance().clearCache();
		clearLoaderView();
		clearGeneralErrorViews();
		clearConnectionErrorViews();
		clearContentView();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (listener != null) {
			listener.onDestroy(this);
		}
		super.onDestroy();
		// After super.onDestroy, the fragment is passed to BaseApplication.watchObject with the
		// activity and is unsubscribed from the application's lyrics cache.
		BaseApplication.watchObject(getActivity(), this);
		BaseApplication.getInstance().getLyricsCache().unsubscribe(this);
	}

	@Override
	public void onDetach() {
		if (listener != null) {
			listener.onDetach(this);
		}
		super.onDetach();
	}

	/**
	 * Determina se il fragment gestisce da solo il pulsante di Back.
	 */
	public boolean allowsBackNavigation() {
		// Default: the fragment does not take over Back, so the host goes on with its own
		// handling.
		return false;
	}

	/**
	 * Back was pressed while this fragment is shown (MxmBaseActivity asks it first): true when the
	 * fragment handled it.
	 */
	public boolean onBackPressed() {
		// Subclasses can override either this method or allowsBackNavigation; by default both
		// answer false.
		return allowsBackNavigation();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mBottomSheetRequestCode", requestCode);
		// The true argument adds the current foreground interval first, so the saved total counts
		// time up to this moment.
		outState.putLong("foreground_time_millis", getForegroundTimeMillis(true));
		FragmentStateCache.saveState(this, outState, screenName);
	}

	/**
	 * Specifica i parametri di padding per tutti i tipi di view gestiti da questo contenitore.
	 * @param l Padding sinistro
	 * @param t Padding superiore
	 * @param r Padding destro
	 * @param b Padding inferiore
	 */
	public void setAllPadding(int l, int t, int r, int b) {
		// Order: content, general error, loader, connection error. The two error setters inflate
		// their stubs if needed, so this call creates those layers, still hidden, when their stubs
		// exist.
		setContentPadding(l, t, r, b);
		setGeneralErrorPadding(l, t, r, b);
		setLoaderPadding(l, t, r, b);
		setConnectionErrorPadding(l, t, r, b);
	}

	/**
	 * Ritorna true se il contenitore ha un view, quindi non è vuoto, false altrimenti.
	 */
	public boolean hasContentView() {
		return contentView != null;
	}

	/**
	 * Specifica i parametri di padding per la content view. Se i parametri sono negativi viene mantenuto
	 * il padding esistente per quel lato.
	 *
	 * @param l Padding sinistro
	 * @param t Padding superiore
	 * @param r Padding destro
	 * @param b Padding inferiore
	 */
	public void setContentPadding(int l, int t, int r, int b) {
		// Before onViewCreated or after onDestroyView, contentView is null, so the call only logs
		// and does nothing.
		if (contentView == null) {
			Log.e(getTAG(), "setContentViewPadding can't be called before the view initialization");
			return;
		}
		// A negative value keeps that side: setContentPadding(16, -1, 16, -1) changes only left
		// and right and keeps the current top and bottom.
		if (l < 0) {
			l = contentView.getPaddingLeft();
		}
		if (t < 0) {
			t = contentView.getPaddingTop();
		}
		if (r < 0) {
			r = contentView.getPaddingRight();
		}
		if (b < 0) {
			b = contentView.getPaddingBottom();
		}
		contentView.setPadding(l, t, r, b);
	}

	/**
	 * Does nothing without a content view. The stub is inflated once, and the inflated view copies
	 * the stub's visibility (GONE from Builder), so inflation does not show it. The child lookups
	 * and typefaces run again on every call, even when the view already exists.
	 */
	public void ensureGeneralErrorView() {
		if (!hasContentView()) {
			return;
		}
		if (generalErrorView == null) {
			ViewStub errorStub = null;
			if (getView() != null) {
				errorStub = (ViewStub)getView().findViewById(
					R.id.mxm_fragment_general_error_stub
				);
			}
			// No stub exists when Builder was not given withGeneralError or withGeneralErrorRes;
			// then every general-error call returns without effect.
			if (errorStub == null) {
				return;
			}
			generalErrorView = errorStub.inflate();
			generalErrorView.setVisibility(
				errorStub.getVisibility()
			);
		}
		generalErrorMsg = (TextView)generalErrorView.findViewById(
			R.id.mxm_fragment_general_error_msg
		);
		generalErrorMsgSub = (TextView)generalErrorView.findViewById(
			R.id.mxm_fragment_general_error_msg_sub
		);
		generalErrorIcon = (ImageView)generalErrorView.findViewById(
			R.id.mxm_fragment_general_error_icon
		);
		if (generalErrorMsg != null) {
			generalErrorMsg.setTypeface(
				TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity())
			);
		}
		if (generalErrorMsgSub != null) {
			generalErrorMsgSub.setTypeface(
				TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity())
			);
		}
	}

	/**
	 * Clears the references after the view is destroyed, so the next view's stub is found and
	 * inflated again.
	 */
	private void clearGeneralErrorViews() {
		generalErrorView = null;
		generalErrorMsg = null;
		generalErrorMsgSub = null;
		generalErrorIcon = null;
	}

	/**
	 * Does nothing when detached. A missing string resource is logged with the class tag; any
	 * other throwable is only printed.
	 */
	public void showGeneralErrorRes(int stringRes) {
		if (getActivity() == null) {
			return;
		}
		try {
			showGeneralError(
				getString(stringRes)
			);
		} catch (Resources.NotFoundException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mostra il messaggio d'errore generico
	 * @param mainMessage	Testo principale
	 */
	public void showGeneralError(String mainMessage) {
		// Shows only the main text: passing a null icon hides the icon, and the sub text is left
		// as it is.
		showGeneralErrorFull(mainMessage, null, null);
	}

	public void showGeneralErrorResWithIcon(int			stringRes,
											int			drawableRes) {
		// The activity is checked first, so getResources is reached only while attached.
		if (getActivity() == null || getResources() == null) {
			return;
		}
		try {
			showGeneralErrorFull(
				getString(stringRes),
				null,
				ColorUtils.getDrawable(getContext(), drawableRes)
			);
		} catch (Resources.NotFoundException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mostra il messaggio d'errore generico, con l'icona specificata
	 * @param mainMessage	Testo principale
	 * @param iconRes		Resource ID dell'icona
	 */
	public void showGeneralErrorWithIcon(String mainMessage, int iconRes) {
		if (getActivity() == null || getResources() == null) {
			return;
		}
		try {
			showGeneralErrorFull(
				mainMessage,
				null,
				ColorUtils.getDrawable(getContext(), iconRes)
			);
		} catch (Resources.NotFoundException e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Mostra il messaggio d'errore generico, con i dati richiesti
	 * @param mainMessage	Testo principale
	 * @param subMessage	Testo secondario (opzionale)
	 * @param icon			Icona (opzionale)
	 */
	public void showGeneralErrorFull(final String			mainMessage,
									 final String			subMessage,
									 final Drawable			icon) {

		// Inflates the layer on first use; the check below then stops the call if no stub exists.
		if (generalErrorView == null) {
			ensureGeneralErrorView();
		}

		// An error that is already visible is not updated. A second call with a different message
		// while it shows leaves the old text, so callers that need new text must first show
		// another layer, such as the loader.
		if (generalErrorView == null || generalErrorView.getVisibility() == View.VISIBLE) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		// The view changes are posted with runOnUiThread, so this may be called from a background
		// thread. The checks above read visibility on the caller's thread.
		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					if (loaderView != null && loaderView.getVisibility() != View.GONE) {
						loaderView.setVisibility(View.GONE);
					}
					if (generalErrorView != null && generalErrorView.getVisibility() != View.VISIBLE) {
						generalErrorView.setVisibility(View.VISIBLE);
					}
					// A null icon hides the icon view instead of keeping an older drawable.
					if (icon != null && generalErrorIcon != null) {
						generalErrorIcon.setImageDrawable(icon);
						generalErrorIcon.setVisibility(View.VISIBLE);
					}
					else if (generalErrorIcon != null) {
						generalErrorIcon.setVisibility(View.GONE);
					}
					if (generalErrorMsg != null) {
						// An empty or null main message hides the main line.
						if (!TextUtils.isEmpty(mainMessage)) {
							generalErrorMsg.setText(
								mainMessage
							);
							generalErrorMsg.setVisibility(View.VISIBLE);
						}
						else {
							generalErrorMsg.setVisibility(View.GONE);
						}
					}
					// The sub line is touched only for non-empty text. Otherwise it keeps whatever
					// text and visibility it had before.
					if (!TextUtils.isEmpty(subMessage) && generalErrorMsgSub != null) {
						generalErrorMsgSub.setText(
							subMessage
						);
						generalErrorMsgSub.setVisibility(View.VISIBLE);
					}
					// Both the connection error and the content are hidden, so the general error
					// is the only visible layer.
					if (connectionErrorView != null && connectionErrorView.getVisibility() != View.GONE) {
						connectionErrorView.setVisibility(View.GONE);
					}
					if (contentView != null && contentView.getVisibility() != View.GONE) {
						contentView.setVisibility(View.GONE);
					}
				}
			}
		);
	}

	/**
	 * Specifica i parametri di padding per la general error view. Se i parametri sono negativi viene mantenuto
	 * il padding esistente per quel lato.
	 *
	 * @param l Padding sinistro
	 * @param t Padding superiore
	 * @param r Padding destro
	 * @param b Padding inferiore
	 */
	public void setGeneralErrorPadding(int l, int t, int r, int b) {
		// Inflates the layer on demand so its padding can be set before it is first shown; without
		// a stub the call does nothing.
		if (generalErrorView == null) {
			ensureGeneralErrorView();
		}
		if (generalErrorView == null) {
			return;
		}
		if (l < 0) {
			l = generalErrorView.getPaddingLeft();
		}
		if (t < 0) {
			t = generalErrorView.getPaddingTop();
		}
		if (r < 0) {
			r = generalErrorView.getPaddingRight();
		}
		if (b < 0) {
			b = generalErrorView.getPaddingBottom();
		}
		generalErrorView.setPadding(l, t, r, b);
	}

	/**
	 * Works like ensureGeneralErrorView for the connection-error stub. It also makes the whole
	 * layer clickable to retry. The click listener is set again on every call.
	 */
	private void ensureConnectionErrorView() {
		if (!hasContentView()) {
			return;
		}
		if (connectionErrorView == null) {
			ViewStub errorStub = null;
			if (getView() != null) {
				errorStub = (ViewStub)getView().findViewById(
					R.id.mxm_fragment_connection_error_stub
				);
			}
			if (errorStub == null) {
				return;
			}
			connectionErrorView = errorStub.inflate();
			connectionErrorView.setVisibility(
				errorStub.getVisibility()
			);
		}
		Typeface typefaceRobotoLight = TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity());
		connectionErrorText = (TextView)connectionErrorView.findViewById(
			R.id.mxm_fragment_connection_error_text
		);
		if (connectionErrorText != null) {
			connectionErrorText.setTypeface(typefaceRobotoLight);
		}
		connectionErrorTapToRetry = (TextView)connectionErrorView.findViewById(
			R.id.mxm_fragment_connection_error_tap_to_retry
		);
		if (connectionErrorTapToRetry != null) {
			connectionErrorTapToRetry.setTypeface(typefaceRobotoLight);
		}
		connectionErrorIcon = (ImageView)connectionErrorView.findViewById(
			R.id.mxm_fragment_connection_error_icon
		);
		connectionErrorView.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When connected, retryLoad shows the loader and asks the listener to reload.
					// When offline, the loader is shown briefly and the same error text comes back
					// after 300 ms, so the tap gives visible feedback. That works because
					// showLoader hides the connection layer, so the visibility check in
					// showRetryableError passes.
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						retryLoad();
					}
					else {
						showLoader();
						// Keeps the text currently shown so the same message comes back; an empty
						// string makes showRetryableError keep the text in the view.
						final String connectionErrorString = (
								connectionErrorText != null && connectionErrorText.getText() != null
							) ? connectionErrorText.getText().toString()
							  : "";
						// Imposta il messaggio di errore dopo 300ms.
						getView().postDelayed(
							new Runnable() {
								@Override
								public void run() {
									showRetryableError(connectionErrorString);
								}
							},
							300
						);
					}
				}
			}
		);
	}

	/**
	 * Sets the references to null after onDestroyView, so the next view's stub is inflated and
	 * wired again.
	 */
	private void clearConnectionErrorViews() {
		connectionErrorView = null;
		connectionErrorText = null;
		connectionErrorTapToRetry = null;
	}

	/**
	 * Follows the same rules as showGeneralErrorFull: it returns early when there is no stub or
	 * the layer is already visible. An empty string keeps the text already in the view, which is
	 * the layout's own text the first time.
	 */
	public void showRetryableError(final String connectionErrorString) {

		if (connectionErrorView == null) {
			ensureConnectionErrorView();
		}
		// A visible connection error keeps its current message, as with the general error.
		if (connectionErrorView == null || connectionErrorView.getVisibility() == View.VISIBLE) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					if (loaderView != null && loaderView.getVisibility() != View.GONE) {
						loaderView.setVisibility(View.GONE);
					}
					if (generalErrorView != null && generalErrorView.getVisibility() != View.GONE) {
						generalErrorView.setVisibility(View.GONE);
					}
					if (contentView != null && contentView.getVisibility() != View.GONE) {
						contentView.setVisibility(View.GONE);
					}
					if (connectionErrorView != null && connectionErrorView.getVisibility() != View.VISIBLE) {
						connectionErrorView.setVisibility(View.VISIBLE);
					}
					if (!TextUtils.isEmpty(connectionErrorString) && connectionErrorText != null) {
						connectionErrorText.setText(connectionErrorString);
					}
				}
			}
		);
	}

	/**
	 * Specifica i parametri di padding per la connection error view. Se i parametri sono negativi viene mantenuto
	 * il padding esistente per quel lato.
	 *
	 * @param l Padding sinistro
	 * @param t Padding superiore
	 * @param r Padding destro
	 * @param b Padding inferiore
	 */
	public void setConnectionErrorPadding(int l, int t, int r, int b) {
		if (connectionErrorView == null) {
			ensureConnectionErrorView();
		}
		if (connectionErrorView == null) {
			return;
		}
		if (l < 0) {
			l = connectionErrorView.getPaddingLeft();
		}
		if (t < 0) {
			t = connectionErrorView.getPaddingTop();
		}
		if (r < 0) {
			r = connectionErrorView.getPaddingRight();
		}
		if (b < 0) {
			b = connectionErrorView.getPaddingBottom();
		}
		connectionErrorView.setPadding(l, t, r, b);
	}

	/**
	 * Imposta il colore da applicare al testo principale nella schermata di errore generico
	 * @param textColorRes Resource ID del colore
	 */
	public void setGeneralErrorTextColor(int textColorRes) {
		// Inflates the general error layer if needed. Failures from ColorUtils or the view are
		// only printed.
		if (generalErrorView == null) {
			ensureGeneralErrorView();
		}
		if (generalErrorView == null) {
			return;
		}
		try {
			if (generalErrorMsg != null) {
				generalErrorMsg.setTextColor(
					ColorUtils.getColor(getContext(), textColorRes)
				);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Found only once per view and only when Builder added a loader. Without a loader every loader
	 * call does nothing.
	 */
	protected void ensureLoaderView() {
		if (loaderView == null && getView() != null) {
			loaderView = getView().findViewById(
				R.id.mxm_fragment_loader
			);
		}
	}

	private void clearLoaderView() {
		loaderView = null;
	}

	public void showLoader() {
		// Unlike the error layers, nothing is inflated here. Without a loader, or with one already
		// visible, the other layers stay as they are.
		if (loaderView == null || loaderView.getVisibility() == View.VISIBLE) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {
					if (loaderView != null && loaderView.getVisibility() != View.VISIBLE) {
						loaderView.setVisibility(View.VISIBLE);
					}
					if (generalErrorView != null && generalErrorView.getVisibility() != View.GONE) {
						generalErrorView.setVisibility(View.GONE);
					}
					if (connectionErrorView != null && connectionErrorView.getVisibility() != View.GONE) {
						connectionErrorView.setVisibility(View.GONE);
					}
					if (contentView != null && contentView.getVisibility() != View.GONE) {
						contentView.setVisibility(View.GONE);
					}
				}
			}
		);
	}

	protected void updateDropshadowForScroll(RecyclerView recyclerView) {
		// Passes the list to the host activity, which shows or hides the action bar drop shadow
		// from the scroll position; does nothing without an MxmBaseActivity host.
		if (getHostActivity() != null) {
			getHostActivity().setActionBarDropshadowVisibleOnScrollChanged(recyclerView);
		}
	}

	/**
	 * Ritorna TRUE se il loader è visibile.
	 */
	public boolean isLoaderVisible() {
		return loaderView != null && loaderView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Specifica i parametri di padding per il loader. Se i parametri sono negativi viene mantenuto
	 * il padding esistente per quel lato.
	 *
	 * @param l Padding sinistro
	 * @param t Padding superiore
	 * @param r Padding destro
	 * @param b Padding inferiore
	 */
	public void setLoaderPadding(int l, int t, int r, int b) {
		// Does not call ensureLoaderView, so this only works after onViewCreated has found the
		// loader.
		if (loaderView == null) {
			return;
		}
		if (l < 0) {
			l = loaderView.getPaddingLeft();
		}
		if (t < 0) {
			t = loaderView.getPaddingTop();
		}
		if (r < 0) {
			r = loaderView.getPaddingRight();
		}
		if (b < 0) {
			b = loaderView.getPaddingBottom();
		}
		loaderView.setPadding(l, t, r, b);
	}

	/**
	 * Builder.build moved the layout root's own id into its tag and gave it the id
	 * mxm_fragment_content. This puts the original id back and clears the tag, so the field is the
	 * only handle to the view afterward. Example: a root with id R.id.list is built with id
	 * mxm_fragment_content and tag R.id.list; after this call its id is R.id.list and its tag is
	 * null. The fragment's view must contain that view with an Integer tag.
	 */
	public void ensureContentView() {
		if (contentView == null && getView() != null) {
			contentView = getView().findViewById(
				R.id.mxm_fragment_content
			);
			contentView.setId(
				(Integer)contentView.getTag()
			);
			contentView.setTag(null);
		}
	}

	public void clearContentView() {
		contentView = null;
	}

	public View getContentView() {
		return contentView;
	}

	/**
	 * Esegue il retry di caricamento, ripristinando la view di loading.
	 */
	public void retryLoad() {
		// The loader goes up first, so a listener that reloads synchronously and calls showContent
		// ends with the content visible.
		showLoader();
		if (listener != null) {
			listener.onRetry(this);
		}
	}

	/**
	 * Mostra il contenuto vero e proprio della schermata (quindi il contentView).
	 * Nasconde il loader, l'errore generico e l'errore di connessione.
	 */
	public void showContent() {
		// Returns early when there is no content view or it is already visible. In that case the
		// loader and error layers are not hidden by this call.
		if (contentView == null || contentView.getVisibility() == View.VISIBLE) {
			return;
		}

		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(
			new Runnable() {
				@Override
				public void run() {

					if (loaderView != null && loaderView.getVisibility() != View.GONE) {
						loaderView.setVisibility(View.GONE);
					}

					if (generalErrorView != null && generalErrorView.getVisibility() != View.GONE) {
						generalErrorView.setVisibility(View.GONE);
					}

					if (connectionErrorView != null && connectionErrorView.getVisibility() != View.GONE) {
						connectionErrorView.setVisibility(View.GONE);
					}

					if (contentView != null && contentView.getVisibility() != View.VISIBLE) {
						// Any exception from making the content visible is logged, not thrown, so
						// the other layers stay hidden either way.
						try {
							contentView.setVisibility(View.VISIBLE);
						} catch (Exception e) {
							AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
						}
					}
				}
			}
		);
	}

	protected ActionBarCompat getSupportActionBarCompat() {
		if (getHostActivity() != null) {
			return getHostActivity().getSupportActionBar();
		}
		return null;
	}

	/**
	 * Applica il padding laterale per i tablet.
	 */
	public void applyTabletPadding() {
		// Runs only on devices that UiUtils.isTablet600 reports as tablets. Worked example: if the
		// percent resource held 10 and the screen were 1200 px wide, d is 0.1 and 120 px goes on
		// the left and right, while -1 keeps top and bottom. The call may also inflate the error
		// stubs through setAllPadding.
		if (!UiUtils.isTablet600(getActivity())) {
			return;
		}
		try {
			int integer = UiUtils.isLandscape(getActivity())
				? getResources().getInteger(R.integer.mxm_tablet_landscape_horizontal_padding_percent)
				: getResources().getInteger(R.integer.mxm_tablet_portrait_horizontal_padding_percent);
			double d = (double)integer / 100;
			int horizontalPadding = (int)(UiUtils.getScreenWidth((Context)getActivity()) * d);
			setAllPadding(horizontalPadding, -1, horizontalPadding, -1);
		} catch (Exception e) {
			AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
		}
	}

	@SuppressWarnings("unchecked")
	/**
	 * The activity this fragment is attached to, as the context for views, resources and
	 * requests; null when detached.
	 */
	public android.support.v4.app.FragmentActivity getHostContext() {
		// Returns getActivity() directly.
		return getActivity();
	}

	/** The application context of the host; null when detached. */
	public Context getAppContext() {
		// Null when the fragment is detached.
		return getActivity() != null ? getActivity().getApplicationContext() : null;
	}

	/** Turns the fragment transition animations of this class on or off (see runWithoutAnimation). */
	public void setAnimationEnabled(boolean enabled) {
		// Changes the static flag, so it affects transitions of every fragment of this type, not
		// just this one.
		animationEnabled = enabled;
	}

	/** Shows this fragment's action bar title and subtitle again, as onResume does. */
	public void updateActionBar() {
		// Unlike onResume, this sets the subtitle without the light typeface, and it calls each
		// getter twice.
		if (getHostActivity() == null) {
			return;
		}
		if (getActionBarTitle() != null) {
			ToolbarUtils.setTitle(getHostActivity(), getActionBarTitle());
		}
		if (getActionBarSubtitle() != null) {
			ToolbarUtils.setSubtitle(getHostActivity(), getActionBarSubtitle());
		}
	}

	/**
	 * The cast to the type variable is checked only against its bound, so a host that is not an
	 * MxmBaseActivity gives null. A narrower T is checked at the caller's assignment, where a
	 * mismatch throws outside this method.
	 */
	public <T extends MxmBaseActivity> T getHostActivity() {
		try {
			return (T)getActivity();
		}
		catch (ClassCastException cCEx) {
			return null;
		}
	}

	public <T extends MxmBaseActivity> T getHostActivityOf(Class<T> activityClass) {
		try {
			// Checks against the exact class given and returns null on a mismatch. A detached
			// fragment also returns null, because casting null succeeds.
			return activityClass.cast(getActivity());
		}
		catch (ClassCastException cCEx) {
			return null;
		}
	}

	/**
	 * Metodo di utilità che permette facilmente di sovrascrivere il titolo
	 * nella ActionBar principale di MxMBaseActivity.
	 * @return La stringa di identificazione del titolo della schermata. Null per non sovrascrivere.
	 */
	public String getActionBarTitle() {
		return null;
	}

	/**
	 * Metodo di utilità che permette facilmente di sovrascrivere il sottotitolo
	 * nella ActionBar principale di MxMBaseActivity.
	 * @return La stringa di identificazione del sottotitolo della schermata. Null per non sovrascrivere.
	 */
	public String getActionBarSubtitle() {
		return null;
	}

	public boolean accepts(Object object) {
		// Default: accepts any object; subclasses can narrow this.
		return true;
	}

	public void setLifecycleCallbacks(FragmentLifecycleCallbacks atgListener) {
		// Replaces any earlier listener. Callbacks that already ran are not sent again to the new
		// one.
		this.listener = atgListener;
	}

	/**
	 * Worked example: with a saved total of 5000, onStart at 100000 and a call with true at
	 * 103000, the total becomes 8000 and the interval restarts at 103000; a call at 104000 makes
	 * it 9000. With false, only the stored total is returned.
	 */
	protected long getForegroundTimeMillis(boolean withCurrentTime) {
		if (withCurrentTime) {
			foregroundTimeMillis += (System.currentTimeMillis() - resumeTimeMillis);
			resumeTimeMillis = System.currentTimeMillis();
		}
		return foregroundTimeMillis;
	}

	/**
	 * Builder statico per la costruzione del contentView
	 */
	public static class Builder {
		/**
		 * -1 means no layout; build inflates only positive resource ids.
		 */
		private int		layoutRes		= -1;
		/**
		 * -1 selects the default layout mxm_fragment_general_error.
		 */
		private int		generalErrorRes	= -1;
		private View	contentView		= null;

		private boolean	hasGeneralError		= false;
		private boolean	hasConnectionError	= false;
		private boolean	hasLoader			= false;
		/**
		 * Defaults to true, but withLoader passes false, so only withLoaderVisible(true) starts
		 * with the loader shown.
		 */
		private boolean loaderVisible		= true;

		public Builder withContentView(View contentView) {
			this.contentView = contentView;
			return this;

		}

		public Builder withLayout(int layoutRes) {
			this.layoutRes = layoutRes;
			return this;
		}

		public Builder withGeneralError() {
			hasGeneralError = true;
			return this;
		}

		public Builder withGeneralErrorRes(int generalErrorRes) {
			this.generalErrorRes = generalErrorRes;
			hasGeneralError = true;
			return this;
		}

		public Builder withConnectionError() {
			hasConnectionError = true;
			return this;
		}

		public Builder withLoader() {
			// The loader is added hidden and the content starts visible.
			return withLoaderVisible(false);
		}

		public Builder withLoaderVisible(boolean visible) {
			hasLoader = true;
			loaderVisible = visible;
			return this;
		}

		/**
		 * A layout set with withLayout replaces any view from withContentView. If inflation fails,
		 * the error is logged and build falls back to that view, or returns null when there is
		 * none.
		 */
		public View build(final Activity context, ViewGroup container) {
			if (layoutRes > 0) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				try {
					contentView = inflater.inflate(layoutRes, container, false);
				} catch (Resources.NotFoundException e) {
					AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
				}
			}
			if (contentView == null) {
				return null;
			}
			// Stores the original id in the tag; ensureContentView later puts it back. A root
			// without an id stores View.NO_ID.
			contentView.setTag(contentView.getId());
			contentView.setId(R.id.mxm_fragment_content);

			// With no extra layers, the content is returned without a wrapper, and the fragment's
			// loader and error calls then find nothing and do nothing.
			if (!hasGeneralError && !hasConnectionError && !hasLoader) {
				return contentView;
			}

			// Every child is added at index 0. The order is [content], then [general, content],
			// then [connection, general, content], then [loader, connection, general, content].
			// FrameLayout draws later children on top, so the content sits above the others, and
			// the show methods therefore hide it.
			FrameLayout result = new FrameLayout(context);
			FrameLayout.LayoutParams contentViewParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
			// When the loader starts visible, the content starts hidden so that only the loader
			// shows.
			contentView.setVisibility(hasLoader && loaderVisible ? View.GONE : View.VISIBLE);
			result.addView(contentView, 0, contentViewParams);

			if (hasGeneralError) {
				FrameLayout.LayoutParams generalErrorParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT);
				ViewStub viewStubError = new ViewStub(
						context,
						generalErrorRes > -1 ? generalErrorRes
											 : R.layout.mxm_fragment_general_error
				);
				viewStubError.setId(R.id.mxm_fragment_general_error_stub);
				viewStubError.setInflatedId(R.id.mxm_fragment_general_error);
				// The stub starts GONE, and the inflated layer keeps that visibility until a show
				// method changes it.
				viewStubError.setVisibility(View.GONE);
				result.addView(viewStubError, 0, generalErrorParams);
			}

			if (hasConnectionError) {
				FrameLayout.LayoutParams connectionErrorParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT);
				ViewStub viewStubError = new ViewStub(
					context,
					R.layout.mxm_fragment_connection_error
				);
				viewStubError.setId(R.id.mxm_fragment_connection_error_stub);
				viewStubError.setInflatedId(R.id.mxm_fragment_connection_error);
				viewStubError.setVisibility(View.GONE);
				result.addView(viewStubError, 0, connectionErrorParams);
			}

			if (hasLoader) {
				FrameLayout.LayoutParams loaderParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				loaderParams.gravity = Gravity.CENTER;
				// A large-style platform ProgressBar, centered at its own size rather than filling
				// the frame.
				ProgressBar loader = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
				loader.setId(R.id.mxm_fragment_loader);
				loader.setFocusable(false);
				// Starts visible or hidden as loaderVisible says, the opposite of the content.
				loader.setVisibility(loaderVisible ? View.VISIBLE : View.GONE);
				result.addView(loader, 0, loaderParams);
			}

			return result;
		}

	}

	/**
	 * Ritorna un tag univoco per identificare fragment di questa classe nel FragmentManager.
	 */
	public static String getTAG() {
		// Static, so a subclass gets this name unless it declares its own static getTAG. getTagOf
		// looks that method up by reflection.
		return getTAG(null);
	}

	/**
	 * Ritorna un tag univoco per identificare fragment di questa classe nel FragmentManager.
	 * @param category Una stringa di classificazione per l'utilizzo. (Opzionale)
	 */
	public static String getTAG(String category) {
		// The category is added without a separator: getTAG("list") gives the class name followed
		// directly by "list". Null or empty gives the plain class name.
		if (!TextUtils.isEmpty(category)) {
			return MXMFragment.class.getName() + category;
		}
		return MXMFragment.class.getName();
	}

	public static String getTagOf(Class<? extends Fragment> clazz) {
		String tag = clazz.getName();

		Method method;
		try {
			// getMethod finds public static methods that are inherited too, so a subclass without
			// its own getTAG gets MXMFragment's tag. For other Fragment classes without such a
			// method, the exception is printed and the class name is returned.
			method = clazz.getMethod("getTAG");
			tag = (String)method.invoke(null);
		} catch (IllegalArgumentException | IllegalAccessException
				| NoSuchMethodException | InvocationTargetException e) {
			e.printStackTrace();
		}

		return tag;
	}

	/** Names this screen in saved-state keys: the fragment's class name. */
	public String getFragmentId() {
		// Simple class name, so two instances of the same class share the same id.
		return getClass().getSimpleName();
	}

	public static String getTagOf(Fragment fragment) {
		return getTagOf(fragment.getClass());
	}

	public void showPopupMenu(View itemView) {
		// Position -1 stands for a menu that belongs to no list item.
		showPopupMenuAt(itemView, -1);
	}

	public void showPopupMenuAt(View menuView, int position) {
		// Needs a content view and an attached activity; otherwise no menu is shown.
		if (!hasContentView() || getActivity() == null) {
			return;
		}

		try {
			PopupMenu popup = new PopupMenu(getActivity(), menuView, Gravity.RIGHT);
	
			popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener)this);
	
			popup.setOnDismissListener((PopupMenu.OnDismissListener)this);
	
			// Subclasses fill the menu here before it is shown; an empty menu is still shown.
			onMenuPrepared(menuView, popup.getMenu(), position);
	
			popup.show();
		} catch(Exception e) {
			// Errors are logged under the fragment's own manager tag from getTag(), not getTAG().
			AppLogger.errorWithThrowable(getTag(), e.getMessage(), e);
		}
	}

	public void onMenuPrepared(View menuView, Menu menu, int position) {
		/** no-op **/
	}

	public void onPopupMenuCreated(PopupMenu popupMenu) {
		/** no-op **/
	}

	public boolean isDrawerEnabled() {
		return false;
	}

	/**
	 * Metodo di utilità per facilitare la sottoscrizione ad un evento RxBus.
	 * @param event Il nome dell'evento
	 * @param action Il codice da eseguire quando si riceve il messaggio
	 */
	protected void subscribeRxBus(String event, Observer<Object> action) {
		if (getHostActivity() != null) {
			getHostActivity().rxBusSubscribe(event, this, action);
		}
	}

	/**
	 * Metodo di utilità per facilitare l'annullamento di tutti i subscribe
	 * di questo fragment.
	 */
	protected void unregisterRxBus() {
		if (getHostActivity() != null) {
			getHostActivity().rxBusUnregister(this);
		}
	}

	/**
	 * Pubblica un oggetto nel bus di eventi dell'host.
	 */
	protected void publishRxBus(String event, Object object) {
		if (getHostActivity() != null) {
			getHostActivity().rxBusPublish(event, object);
		}
	}

	public void hideActionBar() {
		if (getSupportActionBarCompat() != null) {
			getSupportActionBarCompat().hide();
			setDropshadowVisible(false);
		}
	}

	public void showActionBar() {
		if (getSupportActionBarCompat() != null) {
			getSupportActionBarCompat().show();
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Records whether the tapped item opens a sub menu, so the next onDismiss knows how to
		// react.
		synchronized (this) {
			hasSubMenu = item.hasSubMenu();
		}
		// The item goes to the context-item handler first and to the options handler only when the
		// first returns false.
		return onContextItemSelected(item) || onOptionsItemSelected(item);
	}

	/**
	 * Shared by the click and dismiss listeners; both access it inside synchronized(this).
	 */
	private boolean hasSubMenu = false;

	@Override
	public void onDismiss(PopupMenu menuBuilder) {
		synchronized (this) {
			// A dismissal that follows a click on an item with a sub menu only resets the flag.
			// Any other dismissal calls the onPopupMenuCreated hook with the popup.
			if (!hasSubMenu) {
				onPopupMenuCreated(menuBuilder);
			}
			else {
				hasSubMenu = false;
			}
		}
	}

	/**
	 * Visualizza il bottom sheet.
	 * @return Ritorna TRUE se la visualizzazione è avvenuta, FALSE altrimenti
	 */
	public boolean showBottomSheet() {
		// Uses no listener and the default code 666.
		return showBottomSheetWithListenerAndCode(
			(((BaseBottomSheetDialog.BottomSheetListener)null)), 666
		);
	}

	/**
	 * Visualizza il bottom sheet.
	 * @param requestCode Il request code da utilizzare per onBottomSheetResult()
	 * @return Ritorna TRUE se la visualizzazione è avvenuta, FALSE altrimenti
	 */
	public boolean showBottomSheetWithRequestCode(int requestCode) {
		return showBottomSheetWithListenerAndCode((((BaseBottomSheetDialog.BottomSheetListener)null)), requestCode);
	}

	/**
	 * Visualizza il bottom sheet specificando un listener:
	 * @param listener Il listener del bottom sheet
	 * @return Ritorna TRUE se la visualizzazione è avvenuta, FALSE altrimenti
	 */
	public boolean showBottomSheetWithListener(BaseBottomSheetDialog.BottomSheetListener listener) {
		return showBottomSheetWithListenerAndCode(listener, 666);
	}

	/**
	 * Visualizza il bottom sheet.
	 * @param listener Il listener del bottom sheet
	 * @param requestCode Il request code da utilizzare per onBottomSheetResult()
	 * @return Ritorna TRUE se la visualizzazione è avvenuta, FALSE altrimenti
	 */
	public boolean showBottomSheetWithListenerAndCode(BaseBottomSheetDialog.BottomSheetListener listener,
													  				int								requestCode) {

		// Only one bottom sheet can be pending; later requests fail until onActivityResult clears
		// the flag.
		if (requestPending) {
			return false;
		}

		try {
			BottomSheetMenuFragment.Builder builder = new BottomSheetMenuFragment.Builder(
				getContext(),
				requestCode
			);

			if (listener != null) {
				builder.setCallback(listener);
			}

			// The default onBottomSheetRequested returns false, so a subclass must fill the
			// builder and return true. If either step fails, no state changes and false is
			// returned.
			if (!onBottomSheetRequested(requestCode, builder)
					|| !builder.show(this)) {
				return false;
			}

			// State is recorded only after the sheet was shown, so onActivityResult matches its
			// result by this code.
			this.requestCode = requestCode;
			this.requestPending = true;
			return true;
		}
		catch (Exception ex) {
			// Any exception, including from the builder, is printed and reported as false.
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Skips onBottomSheetRequested: the caller passes an already filled builder. A null builder or
	 * a pending request returns false.
	 */
	public boolean showBottomSheetDialog(int requestCode, BottomSheetMenuFragment.Builder builder) {

		if (requestPending || builder == null) {
			return false;
		}

		try {
			if (!builder.show(this)) {
				return false;
			}

			this.requestCode = requestCode;
			this.requestPending = true;
			return true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean onBottomSheetRequested(int requestCode, BottomSheetMenuFragment.Builder builder) {
		return false;
	}

	public void onBottomSheetResult(int requestCode, int itemId, Parcelable data) {
		/** no-op **/
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == this.requestCode) {

				// The pending state is cleared before the extras are read. A null data intent then
				// throws, and the exception is printed, but the next bottom sheet can still be
				// shown.
				this.requestCode = 666;
				this.requestPending = false;

				int itemId = data.getIntExtra(BottomSheetMenuFragment.RESULT_ITEM_ID, -1);
				Parcelable parcelable = data.getParcelableExtra(BottomSheetMenuFragment.RESULT_DATA);

				// Only a positive item id counts as a choice. A missing id (-1) or 0 falls through
				// to super.onActivityResult.
				if (itemId > 0) {
					onBottomSheetResult(requestCode, itemId, parcelable);
					return;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void onEmptyState() {
	}

	public void showServiceTimeoutError() {
		// Timeout errors use the retryable layer, so the user can tap to try again. The text is
		// picked by ConfigManager.getRandomStringItem from the string array.
		showRetryableError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_timeout)
		);
	}

	public void showNoConnectionError() {
		showRetryableError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection)
		);
	}

	public void showSslError() {
		showRetryableError(
			getActivity().getString(R.string.mxm_error_connection_ssl)
		);
	}

	public void showApiUnavailableError() {
		showRetryableError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_api_notavailable)
		);
	}

	public void showApiTimeoutError() {
		// API timeouts and generic API errors use the general error layer, which has no
		// tap-to-retry.
		showGeneralError(
			getActivity().getString(R.string.mxm_error_api_timeout)
		);
	}

	public void showApiGenericError() {
		showGeneralError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_api_generic)
		);
	}

	public void showServiceUnavailableError(boolean fixable) {
		// fixable chooses the retryable connection layer; otherwise the same message goes to the
		// general error layer.
		if (fixable) {
			showRetryableError(
				ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_notavailable)
			);
		}
		else {
			showGeneralError(
				ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_notavailable)
			);
		}
	}

	public void showServiceGenericError() {
		showGeneralError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_generic)
		);
	}

	public void showMaintenanceError() {
		showRetryableError(
			ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_maintenance)
		);
	}

	protected void setDropshadowVisible(boolean visible) {
		// Does nothing unless the host is an MxmBaseActivity.
		if (getHostActivity() != null) {
			getHostActivity().setActionBarDropshadowVisible(visible);
		}
	}

	protected BaseApplication getMxmApplication() {
		// Null when detached, when there is no application, or when the application is not a
		// BaseApplication.
		if (getActivity() == null
				|| getActivity().getApplication() == null
				|| (!(getActivity().getApplication() instanceof BaseApplication))) {
			return null;
		}
		return (BaseApplication)getActivity().getApplication();
	}

	protected void invalidateMenu() {
		// Asks the host to rebuild its options menu; does nothing when detached.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

}
