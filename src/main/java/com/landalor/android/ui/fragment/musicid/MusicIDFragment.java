/*
 * Drives the song identification screen: a button starts or cancels recognition through
 * MusicIdService, and a broadcast receiver registered between onResume and onPause turns the
 * service's status and action broadcasts into button states, status text and error views. On a
 * match the receiver points the incoming intent at LyricsPaneActivity and opens it. When the
 * button is a MusicIdGlowView, that launch waits until 1800 ms have passed since recognition
 * started. Starting is gated by a RECORD_AUDIO check, and a grant or an auto-start request is
 * consumed in onStart or onResume. Swapping between the start and stop listeners lets one button
 * act as a toggle.
 */
package com.landalor.android.ui.fragment.musicid;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMFingerprint;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.FingerprintBroadcaster;
import app.ui.HistoryActivity;
import app.ui.LoginActivity;
import app.ui.LyricsPaneActivity;
import app.ui.MusicHelper;
import app.ui.MusicIdGlowView;
import app.ui.MusicIdService;
import app.ui.MusicIdStatus;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.PermissionSettingsDialog;
import app.ui.PermissionsHelper;
import app.ui.R;
import app.ui.RecognizerStatus;
import app.ui.RippleView;
import app.ui.ServiceType;
import app.ui.StatusTarget;
import app.ui.ViewUtils;

/**
 * Keeps the recognition state in instance fields shared by the nested listeners, the receiver and
 * the lifecycle callbacks; most of these paths use statusText and fingerprintButton directly, so
 * they expect the content view to have been set up by ensureContentView.
 */
public class MusicIDFragment extends MXMFragment
{
    private TextView                statusText;
    protected RippleView circlesView;
    /**
     * Either a MusicIdGlowView or another StatusTarget; several branches differ by that type, for
     * example the lyrics delay and whether a finished match resets the button to RESTING.
     */
    private StatusTarget fingerprintButton;

    /**
     * True from onRecognitionStarted until onRecognitionFinished; stopRecognition reads it only to
     * decide whether to log stop analytics.
     */
    private                 boolean isListening;
    /**
     * Set from the launch intent or saved state, and cleared once onStart has started recognition
     * or a permission request was denied.
     */
    private                 boolean autoStart = false;
    private Handler handler;
    /**
     * This is true while a result is pending
     */
    boolean resultPending = false;
    /**
     * When true, ensureContentView turns off child and padding clipping on every ancestor of a
     * MusicIdGlowView button, so the button can draw outside its own bounds.
     */
    protected boolean clipChildren = true;
    /**
     * Set by a granted RECORD_AUDIO request; the next onStart or onResume clears it and starts
     * recognition.
     */
    protected boolean permissionGranted = false;
    /**
     * Whether a rationale was due before the permission request, compared with the answer after a
     * denial.
     */
    private boolean showRationale = false;

    private View.OnClickListener stopClickListener =
            new StopClickListener();
    private View.OnClickListener startClickListener =
            new StartClickListener();

    /** Receives the recognition broadcasts */

    private BroadcastReceiver resultReceiver = new ResultReceiver();

    /** Intent filter that will be used to register result receiver */
    private IntentFilter intentFilter;

    /**
     * Time recognition started, in epoch milliseconds, or -1 after a result was handled; the
     * receiver uses it to delay opening lyrics.
     */
    private long startTime;

    /**
     * Lyrics intent waiting for its delayed launch; kept so onStart can launch it if onStop
     * removed the delayed runnable first.
     */
    private Intent pendingLyricsIntent;

    /**
     * Attached to the button while recognition runs, so the same button cancels it.
     */
    class StopClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                AnalyticsHelper.trackEvent("view.musicid.button.stopped");
            }

            stopRecognition();
        }
    }

    /**
     * Attached while idle; starts recognition unless the microphone permission must first be
     * requested.
     */
    class StartClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // A true result means a request dialog was shown; recognition then starts from
            // onResume or onStart once the grant sets permissionGranted.
            if(ensureRecordPermission()){
                return;
            }

            if (getActivity() != null) {
                AnalyticsHelper.trackEvent("view.musicid.button.started");
            }

            // Only the glow button switches to LISTENING right away; applyStatus sets it again
            // once recognition has started.
            if (fingerprintButton instanceof MusicIdGlowView) {
                fingerprintButton.setStatus(MusicIdStatus.LISTENING);
            }

            tryStartRecognition();
        }
    }

    /**
     * Handles broadcasts matching the filter from MusicIdService.buildActionFilter, first reading
     * the status code extra and then dispatching on the action.
     */
    class ResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // if we got no intent, there is not much we can do
            if (intent == null) return;

            // A missing status extra falls back to IGNORE_ME's ordinal rather than one of the
            // states handled below.
            RecognizerStatus status = FingerprintBroadcaster.stateFromOrdinal(
                    intent.getIntExtra(
                            MusicIdService.EXTRA_STATUS_CODE,
                            RecognizerStatus.IGNORE_ME.ordinal())
            );

            // update the status text for the recognizer state
            if (RecognizerStatus.ANALYZING.equals(status)) {

                statusText.setText(ConfigManager.getRandomStringItem(getActivity(), R.array.fingerprint_listening));

            } else if (RecognizerStatus.FINGERPRINTING.equals(status)) {

                statusText.setText(ConfigManager.getRandomStringItem(getActivity(), R.array.fingerprint_listening));

            } else if (RecognizerStatus.RECOGNIZING.equals(status)) {

                statusText.setText(ConfigManager.getRandomStringItem(getActivity(), R.array.fingerprint_listening));

            } else if (RecognizerStatus.LISTENING.equals(status)) {
                // A new listening phase means no result from an earlier attempt is pending, so a
                // later interruption resets the UI again.
                resultPending = false;

                statusText.setText(ConfigManager.getRandomStringItem(getActivity(), R.array.fingerprint_listening));

            }

            String action = intent.getAction();

            if (action != null) {
                if (action.equals(MusicIdService.ACTION_ID_PRERECORDING_STOP)) {
                    // Prerecording stopping is handled the same way as an interrupted request.
                    onRecognitionInterrupted();
                } else if (action.equals(MusicIdService.NO_MIC)) {
                    showGeneralError(getActivity().getString(R.string.error_no_microphone));
                } else if (action.equals(MusicIdService.NO_CONNECTION)) {
                    showNoConnectionError();

                } else if (action.equals(MusicIdService.NO_GN_CONFIG)) {
                    showConfigError();
                } else if (action.equals(MusicIdService.GN_SEARCH_LYRICS)) {
                    // Shows the matched fingerprint, or a listening line when the extra is absent.
                    showFingerprint((MXMFingerprint) intent.getParcelableExtra("MXMFingerprintParamObject"));
                } else if (action.equals(MusicIdService.GN_REQUEST_RESULT)) {
                    // Set before onRecognitionFinished so an interruption broadcast arriving
                    // afterwards keeps the matched display instead of resetting to RESTING.
                    resultPending = true;

                    MXMFingerprint mxmFingerprint = intent.getParcelableExtra("MXMFingerprintParamObject");

                    // musicIdIntent is the same object as intent, so setClass and putExtra also
                    // change the intent that the delayed runnable launches.
                    Intent musicIdIntent = intent;
                    onRecognitionFinished(mxmFingerprint);

                    musicIdIntent.setClass(getActivity(), LyricsPaneActivity.class);
                    musicIdIntent.putExtra("MXMActionCatcherActivity.EXTRA_CLICK_FREE", MxmApplication.isClickFree());

                    /**
                     * Delay opening the lyrics so the ripple animation
                     * of the button can finish.
                     */
                    long time = System.currentTimeMillis();
                    // With no recorded start, delta becomes 0 and a glow button waits the full
                    // 1800 ms.
                    if(startTime == -1){
                        startTime = time;
                    }
                    long delta = time - startTime;
                    startTime = -1;
                    // Example: started at 1000, result at 2200, so delta is 1200 and the launch is
                    // posted 600 ms later; a delta above 1800, or a non-glow button, launches at
                    // once.
                    if(delta>1800L || !(fingerprintButton instanceof MusicIdGlowView)){
                        getActivity().startActivity(musicIdIntent);
                    }else{
                        // Kept until the runnable runs; onStop removes the runnable, and onStart
                        // then launches this intent instead.
                        pendingLyricsIntent = intent;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pendingLyricsIntent = null;
                                // If the fragment is detached when the delay ends, the lyrics are
                                // not opened.
                                if (getActivity() != null) {
                                    try {
                                        getActivity().startActivity(intent);
                                    }catch (Exception e){
                                    }
                                }
                            }
                        },1800L-delta);
                    }

                } else if (action.equals(MusicIdService.GN_REQUEST_INTERRUPTED)) {
                    onRecognitionInterrupted();
                } else if (action.equals(MusicIdService.GN_REQUEST_NO_RESULT)) {
                    showNoResult();
                } else if (action.equals(MusicIdService.GN_REQUEST_ERROR)) {
                    // Shows the service's error text without changing the button state or its
                    // listener.
                    String msg = intent.getStringExtra(MusicIdService.EXTRA_ERROR_MESSAGE);
                    showMessage(msg);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built once per fragment instance and reused for every registration in onResume.
        intentFilter = MusicIdService.buildActionFilter();

        // Handler for the delayed lyrics launch; onStop and onBackPressed clear its queue.
        handler = new Handler();

        // Only a fresh creation reads the launch intent; after recreation the saved flag wins, so
        // an auto-start that was already consumed does not repeat.
        if(savedInstanceState == null){


            // autostart when requested by the launching intent
            autoStart = getActivity().getIntent().getBooleanExtra(
                    "com.landalor.android.lyrify.ui.fragment.autostart", false) || TextUtils.equals(getActivity().getIntent().getAction(), "com.landalor.android.lyrify.action.IDENTIFY");

            if (getActivity().getIntent().getBooleanExtra("com.landalor.android.lyrify.ui.fragment.from_widget", false)) {
                if (getActivity() != null) {
                    AnalyticsHelper.trackEvent("view.widget.musicid.clicked");
                }
            }

        }else{
            // Written by onSaveInstanceState.
            autoStart = savedInstanceState.getBoolean("autostart",false);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.music_id_identify_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_musicid)
                .withLoaderVisible(false)
                .withGeneralError()
                .build(getActivity(), parentView);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // Looks up the views that the status methods write to; clearContentView releases the
        // button again.
        statusText = (TextView) getContentView().findViewById(R.id.statusText);
        fingerprintButton = (StatusTarget) getContentView().findViewById(R.id.fingerprint_button);

        if (fingerprintButton instanceof MusicIdGlowView) {
            // Walks up until a parent is not a ViewGroup or the chain ends, turning off clipping
            // at each level.
            ViewParent p = ((View) fingerprintButton).getParent();

            while (clipChildren && p != null && p instanceof ViewGroup) {
                ((ViewGroup) p).setClipChildren(false);
                ((ViewGroup) p).setClipToPadding(false);
                p = p.getParent();
            }

            //prepare the circles
            circlesView = (RippleView) getContentView().findViewById(R.id.fingerprint_button_circles);
            if (circlesView != null) {
                // Circles start at the circle_size dimension with alpha 40.
                circlesView.setStartingRaySize((int) getResources().getDimension(R.dimen.circle_size));
                circlesView.setStartingAlpha(40);
                int numberCircles = 3;
                // Three circles by default, six on 720dp tablets and five on other large screens;
                // the tablet check is tested first.
                if(ViewUtils.isTablet720(getActivity())){
                    numberCircles = 6;
                }else if(ViewUtils.isLargeScreen(getActivity())){
                    numberCircles = 5;
                }

                circlesView.setNumCircles(numberCircles);
            }
        }

        ((View) fingerprintButton).setBackgroundDrawable(null);

        // change margin on large screen depend by orientation
        if (ViewUtils.isTablet720(getActivity()) && !ViewUtils.isLandscape(getActivity())) {
            // Portrait 720dp tablets get a 50 dp margin on every side of the button; the layout
            // params are changed in place.
            int margin = (int) ViewUtils.dpToPx(50, getActivity());

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((View) fingerprintButton).getLayoutParams();

            lp.setMargins(margin, margin, margin, margin);
        }

        // adapt the gradient radius to the screen width
        Drawable drawable = ((View) fingerprintButton).getBackground();

        if (drawable != null && drawable instanceof android.graphics.drawable.GradientDrawable) {
            android.graphics.drawable.GradientDrawable gradientDrawable = (android.graphics.drawable.GradientDrawable) drawable;

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // The radius is 45% of the display width, e.g. 486 px on a 1080 px screen, and the
            // alpha is 204 out of 255.
            gradientDrawable.setGradientRadius((float) (metrics.widthPixels * 0.45));
            gradientDrawable.setAlpha((int)(255*0.8));
        }

        MXMApiService activeService = MusicHelper.getActiveService(getActivity());
        ImageView logo = (ImageView) getContentView().findViewById(R.id.fingerprint_logo);
        if (activeService != null && logo != null) {
            // Only the ACRCLOUD service type shows a logo; other types leave the logo as the
            // layout defines it.
            switch (activeService.getServiceType()) {
                case ACRCLOUD:
                    logo.setImageResource(R.drawable.acrcloud_logo);
                    logo.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Either shows the no-microphone error or reveals the content with the start listener
        // attached.
        enableStartIfMicAvailable();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Drops items added earlier so the menu holds only menu_musicid's entries.
        menu.clear();
        inflater.inflate(R.menu.menu_musicid, menu);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem historyButton = menu.findItem(R.id.menu_history);

        if(historyButton != null && historyButton.getIcon() != null){
            // Multiplying by opaque black turns the icon's pixels black while keeping their
            // transparency.
            historyButton.getIcon().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_history) {
            // History needs a selected account; otherwise the login flow opens with this screen's
            // source label.
            if(!UserAccountManager.hasSelectedAccount(getActivity())) {
                LoginActivity.startLogin(getHostActivity(), null, LoginActivity.DialogType.LOG_IN, 8, "music_id_history");

            }else {
                startActivity(new Intent(getActivity(), HistoryActivity.class));
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the receiver is registered as not exported, so broadcasts from other
                // apps do not reach it.
                getActivity().registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(resultReceiver, intentFilter);
            }
            // A grant that arrived while paused starts recognition here; autoStart is cleared so
            // recognition does not start a second time.
            if (permissionGranted) {
                permissionGranted = false;
                autoStart = false;
                tryStartRecognition();
            }
            // Prerecording runs only while the fragment is resumed; onPause stops it.
            MusicIdService.startPrerecording(getActivity());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Launches lyrics whose delayed launch was cancelled by onStop.
        if (pendingLyricsIntent != null) {
            Intent lyricsIntent = pendingLyricsIntent;
            pendingLyricsIntent = null;
            getActivity().startActivity(lyricsIntent);
        }

        // Being offline takes priority over auto-start and a granted permission, and both flags
        // stay set in that case.
        if(!NetworkUtils.isNetworkConnected(getActivity())){
            showNoConnectionError();

        }else if(autoStart && !ensureRecordPermission() || permissionGranted) {
            permissionGranted = false;
            autoStart = false;

            tryStartRecognition();
        }else{
            // Idle state: resting button, starting text and the start listener.
            applyStatus(MusicIdStatus.RESTING);
            statusText.setText(getActivity().getString(R.string.music_id_starting_status));
            fingerprintButton.setOnClickListener(startClickListener);
        }
    }

    @Override
    public void onStop() {
        // The button is told first, then the service request is cancelled and any delayed lyrics
        // launch is dropped; pendingLyricsIntent stays set for onStart.
        fingerprintButton.onStop();
        stopRecognition();
        handler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    @Override
    public void onPause() {
        if(getActivity() != null){
            // Paired with the registration in onResume; broadcasts sent while paused are not
            // received.
            getActivity().unregisterReceiver(resultReceiver);
            MusicIdService.stopPrerecording(getActivity());
        }
        super.onPause();

    }

    @Override
    public void clearContentView() {
        // Nulling the button makes applyStatus and showFingerprint skip their button work
        // afterwards.
        fingerprintButton.recycle();
        fingerprintButton = null;

        super.clearContentView();
    }

    @Override
    public boolean onBackPressed() {

        // Leaving by back drops a pending lyrics launch, so neither the runnable nor onStart opens
        // it.
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
            pendingLyricsIntent = null;
        }

        return super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {

        // An empty result array is ignored.
        if(grantResults.length<=0){
            return;
        }

        // 106 is the request code that ensureRecordPermission sends.
        if (requestCode == 106){
            try {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Recognition does not start here; onStart or onResume reads this flag.
                    permissionGranted = true;
                } else {
                    // A denial also cancels a pending auto-start.
                    autoStart = false;
                    // no rationale before and after the denial: the user chose not to be asked again
                    if(!showRationale && !shouldShowRequestPermissionRationale(permissions[0])){

                        PermissionSettingsDialog.showForPermission(getFragmentManager(), permissions[0]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves autoStart so that onCreate restores it on recreation instead of rereading the
        // launch intent.
        outState.putBoolean("autostart", autoStart);
    }

    public void enableStartIfMicAvailable() {

        // When FingerprintBroadcaster.isEnabled is false, the screen shows the no-microphone error
        // and the button gets no start listener.
        if(!FingerprintBroadcaster.isEnabled(getActivity()) ){
            showGeneralError(getActivity().getString(R.string.error_no_microphone));
        }else {

            showContent();
            fingerprintButton.setOnClickListener(startClickListener);
        }

    }

    public void applyStatus(MusicIdStatus status) {

        if (status != null && fingerprintButton != null) {

            // Shadows the field and only decides the animation direction.
            boolean isListening = status == MusicIdStatus.LISTENING;

            fingerprintButton.setStatus(status);
            if (circlesView != null) {
                // Listening fades the circles from opaque to transparent, and any other status
                // fades them in from transparent; either fade takes 2190 ms.
                PropertyValuesHolder alphaHolder = PropertyValuesHolder.ofFloat(View.ALPHA, isListening ? 1.0f : 0.0f, isListening ? 0.0f : 1.0f);
                ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(circlesView, alphaHolder);
                animator.setInterpolator(new AccelerateDecelerateInterpolator());
                animator.setDuration(2190L);
                animator.start();


            }
        }
    }

    public void showFingerprint(MXMFingerprint mxmFingerprint) {

        // A glow button loses its listener while matching, so taps do nothing until a later status
        // method restores one.
        if(fingerprintButton != null && fingerprintButton instanceof MusicIdGlowView){
            fingerprintButton.setOnClickListener(null);

            fingerprintButton.setStatus(MusicIdStatus.MATCHING);
        }

        if(mxmFingerprint != null) {
            // The text is the track name and artist joined by " - ", or only the track name when
            // the artist is null.
            statusText.setText(mxmFingerprint.getTrackName() +
                    (mxmFingerprint.getArtistName()!=null ? " - " + mxmFingerprint.getArtistName() : ""));
        } else {
            statusText.setText(ConfigManager.getRandomStringItem(getActivity(), R.array.fingerprint_listening));
        }
    }

    public void onRecognitionFinished(MXMFingerprint mxmFingerprint) {
        // Rotation is unlocked even when the fingerprint is null.
        isListening = false;

        enableScreenRotation();

        if(mxmFingerprint == null){
            return;
        }


        // Glow buttons keep their current state, such as MATCHING from showFingerprint.
        if(fingerprintButton != null && !(fingerprintButton instanceof MusicIdGlowView)){
            fingerprintButton.setStatus(MusicIdStatus.RESTING);
        }

    }

    public void showMessage(String msg) {
        // Only unlocks rotation and sets the text; the button state and listener stay as they
        // were.
        enableScreenRotation();

        statusText.setText(msg);
    }

    public void showNoResult() {

        enableScreenRotation();

        applyStatus(MusicIdStatus.NO_RESULT);
        fingerprintButton.setOnClickListener(startClickListener);

        // Title and message are joined by a newline into one status text.
        String message = getActivity().getString( R.string.fragment_musicid_noresult_dialog_title) + '\n' +
                getActivity().getString( R.string.fragment_musicid_noresult_dialog_message);

        statusText.setText(message);
    }

    public void onRecognitionInterrupted() {

        enableScreenRotation();

        try {
            fingerprintButton.setOnClickListener(startClickListener);
            // A result already received keeps the matched display; the start listener is restored
            // either way.
            if(!resultPending) {
                applyStatus(MusicIdStatus.RESTING);
                statusText.setText(getActivity().getString(R.string.music_id_starting_status));
            }
        } catch(Exception e) {
            // Exceptions, for example when the fragment is no longer attached, are logged instead
            // of thrown.
            AppLogger.warnWithThrowable(getTAG(), "Error handling onInterrupt(), maybe the fragment has been already destroyed..", e);
        }



    }

    public void showConfigError() {
        showGeneralErrorRes(R.string.fingerprint_config_err);
    }

    public void tryStartRecognition() {
        // When offline, the error view is shown and the service is not contacted.
        if(!NetworkUtils.isNetworkConnected(getActivity())) {
            showNoConnectionError();
        } else {
            // The listener is swapped first, so a tap during startup cancels recognition rather
            // than starting it again.
            fingerprintButton.setOnClickListener(stopClickListener);
            // Reference point for the receiver's 1800 ms lyrics delay.
            startTime = System.currentTimeMillis();
            MusicIdService.startIdNow(getActivity());
            onRecognitionStarted();
        }
    }

    public void onRecognitionStarted() {

        try {
            // A detached fragment skips the rotation lock, the analytics and the status update.
            if (getActivity() == null) {
                return;
            }

            // Locked here and unlocked by onRecognitionFinished, showMessage, showNoResult,
            // onRecognitionInterrupted and showRetryableError.
            disableScreenRotation();

            isListening = true;

            AnalyticsHelper.logEvent(getActivity(), "i:musicid.start");
            AnalyticsHelper.trackView("i:musicid.start");
            AnalyticsHelper.logEvent(getActivity(), "i:musicid.start.app");
            MXMApiService activeService = MusicHelper.getActiveService(getContext());
            // ACRCLOUD adds two service-specific start events.
            if(activeService != null && ServiceType.ACRCLOUD.equals(activeService.getServiceType())){
                AnalyticsHelper.logEvent(getContext(), "i:musicid.acr.start");
                AnalyticsHelper.logEvent(getContext(), "i:musicid.acr.start.app");
            }

            applyStatus(MusicIdStatus.LISTENING);
        } catch(NullPointerException e) {

        }
    }

    public void stopRecognition() {
        // Stop events are logged only while listening; the cancel request is sent regardless.
        if(isListening) {
            AnalyticsHelper.trackEvent("api.musicid.request.stopped");
            AnalyticsHelper.logEvent(getActivity(), "i:musicid.stop");
            AnalyticsHelper.logEvent(getActivity(), "i:musicid.stop.app");
        }

        MusicIdService.cancelIdNow(getActivity());
    }

    protected void enableScreenRotation(){

        // Both rotation helpers act only on tablets and do nothing elsewhere.
        if(MxmApplication.isTablet(getActivity())){
            AppLogger.info(getTAG(), "UIUtils - enableScreenRotation");
            ViewUtils.unlockOrientation(getActivity());
        }

    }

    protected void disableScreenRotation(){

        if(MxmApplication.isTablet(getActivity())){
            AppLogger.info(getTAG(), "UIUtils - disableScreenRotation");
            ViewUtils.lockOrientationToCurrent(getActivity());
        }
    }

    @Override
    public void showRetryableError(String error) {

        applyStatus(MusicIdStatus.RESTING);
        fingerprintButton.setOnClickListener(startClickListener);

        // The message is uppercased, so "no connection" is shown as "NO CONNECTION".
        statusText.setText(error.toUpperCase());
        enableScreenRotation();

    }

    @Override
    public void showServiceTimeoutError(){

        // Picks a random entry from the timeout message array.
        String errorMessage = ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_service_timeout);
        showRetryableError(errorMessage);
    }

    @Override
    public void showNoConnectionError() {

        String errorMessage = ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection);
        showRetryableError(errorMessage);
    }

    private boolean ensureRecordPermission() {
        // Returns true when RECORD_AUDIO is missing and a request with code 106 was sent, telling
        // callers to stop; returns false when recording is already allowed.
        if(!PermissionsHelper.hasPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)){
            showRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.RECORD_AUDIO);
            PermissionsHelper.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, 106);
            return true;
        }

        return false;
    }

    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String tag) {
        // The bare class name is the child fragment tag that SearchLyricFragment uses; a non-null
        // suffix is appended with no separator.
        return tag != null ? MusicIDFragment.class.getName() + tag : MusicIDFragment.class.getName();
    }

}
