/*
 * A full-screen dimmed overlay, added directly through the WindowManager, that hosts a content
 * view in a bottom sheet. The constructor sizes the overlay from the parent lyrics view, adds the
 * content and starts the sheet hidden, then collapses it 10 ms after the overlay is attached.
 * show() adds the overlay to the window. hide(), a tap on the dim area, a back key release or a
 * configuration change move the sheet to hidden; the sheet callback then removes the overlay,
 * recycles its views and notifies the dismiss listener. setState(HIDDEN) hides the sheet but keeps
 * the overlay.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.support.design.widget.BottomSheetBehavior;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

@SuppressLint("ViewConstructor")
public abstract class FloatingMenu<T extends View> extends LinearLayout {
  /**
   * Typed content of the sheet, readable by subclasses and replaced by setContentView.
   */
  protected T content;
  private FrameLayout bottomSheetContainer;
  private BottomSheetBehavior<FrameLayout> sheetBehavior;
  private DismissListener dismissListener;
  private StateChangeListener stateListener;
  private WindowManager windowManager;
  /**
   * Set by setState(HIDDEN) so that the next hidden callback keeps the overlay in the window;
   * cleared when that callback consumes it, or when hideWithListener tears down a sheet that is
   * already hidden.
   */
  private boolean  suppressDismiss;
  
  public FloatingMenu(FloatingLyricsView parent, T content) {
    super(parent.getContext());
    LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.Theme_Base)).inflate(R.layout.floating_layout_menu, this, true);
    
    bottomSheetContainer = (FrameLayout) findViewById(R.id.floating_menu_bottom_sheet);
    
    // Without the sheet container the constructor stops here and leaves windowManager, content and
    // sheetBehavior null, so show, hide and setState then do nothing.
    if(bottomSheetContainer == null) return;
    
    View coordinatorLayout = findViewById(R.id.floating_menu_coordinator_layout);
    
    windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    this.content = content;
    
    int width = parent.getScreenWidth(),
        height = parent.getScreenHeight();
    
    // set layout params
    setLayoutParams(FloatingHelper.createLayoutParams(parent.getContext(), width, height));
    
    // set layout transparent
    setBackgroundColor(ColorUtils.getColor(getContext(), R.color.black_40a));

    // change width if needed (landscape or large screen)
    if(ViewUtils.isLandscape(getContext()) || ViewUtils.isLargeScreen(getContext())) {
      // For example, a 1920 px wide landscape screen gives a 1440 px wide sheet.
      bottomSheetContainer.getLayoutParams().width = (int) (width * .75);
    }

    if(ViewUtils.hasNavigationBar(getContext())) {
      ViewGroup navigationBarPlaceholder = (ViewGroup) findViewById(R.id.navigation_bar_placeholder);
      ViewGroup.LayoutParams placeholderParams = navigationBarPlaceholder.getLayoutParams();
      placeholderParams.height = ViewUtils.getNavigationBarHeight(getContext());
      navigationBarPlaceholder.setLayoutParams(placeholderParams);
      navigationBarPlaceholder.setVisibility(View.VISIBLE);
    }
  
    // adding status bar height in coordinator layout margin
    ViewGroup.MarginLayoutParams coordinatorParams = (ViewGroup.MarginLayoutParams) coordinatorLayout.getLayoutParams();
    coordinatorParams.topMargin = ViewUtils.getStatusBarHeight(getContext());
    
    bottomSheetContainer.addView(content);
    
    sheetBehavior = BottomSheetBehavior.from(bottomSheetContainer);
    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
      @Override
      public void onStateChanged(View bottomSheet, int newState) {
        if(stateListener != null) {
          stateListener.onStateChanged(newState);
        }
        
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
          if(suppressDismiss) {
            suppressDismiss = false;
            return;
          }
          
          if(windowManager != null) {
            if (getParent() != null) {
              // The overlay is removed only while it is still attached, because removing a view
              // the window manager does not hold would throw.
              windowManager.removeViewImmediate(FloatingMenu.this);
            }
  
            // recycle content
            ViewUtils.recycleViewTree(FloatingMenu.this);
            
            removeAllViews();
            
            if(dismissListener != null) {
              dismissListener.onDismissed();
            }
          }
        }
      }
  
      @Override
      public void onSlide(View bottomSheet, float slideOffset) {
      
      }
    });
    
    // give a 10ms delay to return to partial state
    addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
      @Override
      public void onViewAttachedToWindow(View view) {
        // Collapsing is deferred until 10 ms after attachment, so the sheet changes state only
        // once it is in the window.
        view.postDelayed(new CollapseTask(sheetBehavior), 10);
      }
      
      @Override
      public void onViewDetachedFromWindow(View view) {
      
      }
    });
    
    coordinatorLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        hide();
      }
    });
  }
  
  static class CollapseTask extends WeakReferenceRunnable<BottomSheetBehavior> {
    CollapseTask(BottomSheetBehavior reference) {
      super(reference);
    }
    
    @Override
    public void run() {
      // The behavior is held weakly, so a menu torn down before the delay elapses is not kept
      // alive and the task simply returns.
      BottomSheetBehavior behavior = get();
      
      if(behavior == null) return;
      
      behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }
  }
  
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only the key release triggers hide, so a single press hides once; the event is still passed
    // to super afterwards.
    if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      AppLogger.info("FloatingLyricsMenu", "Intercepting BACK press from floating menu!");
      hide();
    }
    
    return super.dispatchKeyEvent(event);
  }
  
  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    // on configuration changed, hide menu
    hide();
  }
  
  public void show() {
    if(windowManager != null) {
      windowManager.addView(this, this.getLayoutParams());
    }
  }
  
  public void hide() {
    hideWithListener(null);
  }
  
  public void hideWithListener(DismissListener listener) {
    // Replaces any earlier listener; hide() passes null, so a plain hide also clears a listener
    // set before it.
    dismissListener = listener;
  
    if(sheetBehavior != null) {
      // A sheet that is already hidden reports no state change, so the overlay is removed here.
      if(sheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN && getParent() != null) {
        suppressDismiss = false;
        if(windowManager != null) {
          windowManager.removeViewImmediate(this);
          ViewUtils.recycleViewTree(this);
          removeAllViews();
          if(dismissListener != null) {
            dismissListener.onDismissed();
          }
        }
        return;
      }
      // The actual teardown happens in the sheet callback once the hidden state is reported.
      sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }
  }
  
  public void setContentView(View view) {
    if(bottomSheetContainer != null) {
      // recycle previous content
      ViewUtils.recycleViewTree(content);
      bottomSheetContainer.removeAllViews();
      bottomSheetContainer.addView(view);
      //noinspection unchecked
      content = (T) view;
    }
  }
  
  public void setState(@BottomSheetBehavior.State int state) {
    setState(state, null);
  }
  
  public void setState(@BottomSheetBehavior.State int state, StateChangeListener listener) {
    // Each call replaces the state listener, so setState(state) clears a listener passed earlier.
    stateListener = listener;
    if(sheetBehavior != null) {
      if (state == BottomSheetBehavior.STATE_HIDDEN) {
        suppressDismiss = true;
      }
      sheetBehavior.setState(state);
    }
  }
  
  public interface DismissListener {
    void onDismissed();
  }
  
  public interface StateChangeListener {
    void onStateChanged(@BottomSheetBehavior.State int state);
  }
}
