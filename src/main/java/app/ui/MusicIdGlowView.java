/*
 * A FrameLayout that shows a logo with a stack of glow rings behind it, and changes its animation
 * whenever setStatus receives a different MusicIdStatus. init inflates the layout, inserts
 * glowCount glow ImageViews below the inflated children, looks up the logo, back and result views,
 * and starts in RESTING. LISTENING starts staggered, endlessly repeating ring animators that are
 * kept in the animators list. MATCHING and NO_RESULT stop those rings from repeating and
 * cross-fade the logo to a result icon, while RESTING fades back to the logo. A touch listener
 * shrinks the logo on press, onStop cancels the pulse, and recycle releases the images.
 */
package app.ui;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * A View that implements the motion GlowAnimation action on Music ID.
 *
 * @see {@link MusicIdStatus} to set the view status.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MusicIdGlowView extends FrameLayout implements StatusTarget {

  /**
   * Scale each glow ring grows to during a pulse, well past the view's own size, which is why init
   * turns off child clipping.
   */
  private static float maxScale = 3.4f;
  /**
   * Number of glow ImageViews init creates; it is static, so every instance shares it.
   */
  private static int glowCount = 5;

  static {
    // Before Jelly Bean, fewer and smaller rings are drawn: 3 layers and a max scale of 3.4 × 0.7
    // ≈ 2.38.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      glowCount = 3;
      maxScale *= 0.7;
    }
  }

  private ImageView logoView;
  private ImageView logoBackView;
  private ImageView resultView;
  private ImageView[] glowImages;
  private MusicIdStatus status;
  /**
   * Pulse animators from the latest startPulse, kept so that showResult, resetGlow and onStop can
   * stop them.
   */
  private ArrayList<ObjectAnimator> animators;

  public MusicIdGlowView(Context context) {
    super(context);
    init(context);
  }

  public MusicIdGlowView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MusicIdGlowView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @Override
  public void onStart() { }

  /**
   * Cancels the pulse, so no infinite animation keeps running while the screen is stopped.
   */
  @Override
  public void onStop() {
    if (animators != null) {
      for (ObjectAnimator oa : animators) {
        oa.cancel();
      }
      animators.clear();
    }
  }

  private void init(Context context) {
    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(R.layout.layout_musicid_glow, this, true);
    glowImages = new ImageView[glowCount];
    for (int i = 0; i < glowCount; i++) {
      ImageView imageView = new ImageView(getContext());
      imageView.setId(ViewIdGenerator.generateId());
      imageView.setImageResource(R.drawable.musicid_glow);
      // Inserting at index i places the glows ahead of the inflated children, so they draw beneath
      // the logo; passing true skips a layout request for each view.
      addViewInLayout(imageView, i, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                                                                 FrameLayout.LayoutParams.FILL_PARENT), true);
      // 0.85 matches both the pressed logo scale and the scale each ring starts a pulse from.
      imageView.setScaleY(0.85f);
      imageView.setScaleX(0.85f);
      glowImages[i] = imageView;
    }

    // Rings scaled up to maxScale reach past this view's bounds and would be cut off with clipping
    // on.
    setClipChildren(false);
    setClipToPadding(false);

    logoView = (ImageView) findViewById(R.id.musicid_logo);
    logoBackView = (ImageView) findViewById(R.id.musicid_logo_back);
    resultView = (ImageView) findViewById(R.id.musicid_result);
    animators = new ArrayList<>();
    setupTouchListener();
    // Starting as RESTING means a first setStatus(RESTING) does nothing.
    status = MusicIdStatus.RESTING;
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  private void setupTouchListener() {
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // With a click listener attached, the event is left unconsumed so normal click handling
        // still runs; otherwise this listener takes it.
        boolean shouldConsume = !v.hasOnClickListeners();
        switch (event.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // While MATCHING, a press does not shrink the logo, but a release still animates it
            // back to full size.
            if (status != MusicIdStatus.MATCHING) {
              animateScale(true);
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
          case MotionEvent.ACTION_OUTSIDE:
            animateScale(false);
            break;
          default:
            break;
        }
        return shouldConsume;
      }
    });
  }

  private void animateScale(boolean in) {
    // A press shrinks to 0.85 in 200 ms and a release returns to 1 in 400 ms, both with an
    // overshoot.
    float to = in ? 0.85f : 1f;
    long duration = in ? 200 : 400;

    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, to);
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, to);

    if (logoView != null) {
      ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(logoView, scaleX, scaleY);
      oa.setDuration(duration);
      oa.setInterpolator(new OvershootInterpolator());
      oa.start();
    }

    if (logoBackView != null) {
      ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(logoBackView, scaleX, scaleY);
      oa.setDuration(duration);
      oa.setInterpolator(new OvershootInterpolator());
      oa.start();
    }

    // Glows only snap to the pressed scale; on release they keep whatever scale the pulse or
    // resetGlow gave them.
    if (glowImages != null && in) {
      for (ImageView glowView : glowImages) {
        glowView.setScaleX(to);
        glowView.setScaleY(to);
      }
    }
  }

  private void resetGlow(boolean revertView) {
    logoView.setAlpha(1f);
    animateScale(false);
    playTransition();

    PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
    PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
    // Animates this whole view back to scale 1 over 1095 ms, half of startPulse's 2190 ms cycle.
    ObjectAnimator.ofPropertyValuesHolder(this, scaleX, scaleY).setDuration(1095).start();

    // Animators are cancelled here but left in the list; startPulse clears it straight after.
    if (revertView) {
      for (ImageView glowView : glowImages) {
        glowView.setScaleX(1f);
        glowView.setScaleY(1f);
        glowView.setAlpha(1f);
        glowView.clearAnimation();
      }
      if (animators != null) {
        for (ObjectAnimator oa : animators) {
          oa.cancel();
        }
      }
    }
  }


  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void startPulse() {
    int animationDuration = 2190;
    // Integer gap between ring start delays: 2190 / 5 = 438 ms, giving delays 0, 438, 876, 1314
    // and 1752, or 730 ms with 3 rings, so the waves spread evenly over one cycle.
    int controlLayerCount = (animationDuration / glowImages.length);

    // Resets the glows and cancels any earlier pulse before new animators are built.
    resetGlow(true);
    animators.clear();

    final float to = 0.85f;
    int startDelay = 0;
    for (ImageView imageView : glowImages) {
      if (imageView != null) {
        imageView.setAlpha(1f);
        imageView.setScaleX(to);
        imageView.setScaleY(to);

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, maxScale);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, maxScale);
        PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(View.ALPHA, 0f);

        // Each ring grows from 0.85 to maxScale while fading to transparent, then restarts
        // endlessly until it is cancelled.
        ObjectAnimator oa = ObjectAnimator.ofPropertyValuesHolder(imageView, scaleX, scaleY, alpha);
        oa.setDuration(animationDuration);
        oa.setRepeatCount(ObjectAnimator.INFINITE);
        oa.setRepeatMode(ObjectAnimator.RESTART);
        oa.setStartDelay(startDelay);
        oa.setInterpolator(new AccelerateDecelerateInterpolator());
        oa.start();

        animators.add(oa);

        startDelay += controlLayerCount;
      }
    }

    invalidate();
  }

  /**
   * Returning false lets alpha on this view be drawn without an offscreen layer.
   */
  @Override
  public boolean hasOverlappingRendering() { return false;}

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void showResult(final int resId) {
    if (animators != null) {
      for (ObjectAnimator oa : animators) {
        if (oa.isRunning()) {
          // A repeat count of 0 lets the current cycle finish and then stop; rings at 40% or less
          // of their cycle are reversed so they shrink back instead of expanding.
          oa.setRepeatCount(0);
          if (oa.getAnimatedFraction() <= 0.4f) {
            oa.reverse();
          }
        } else {
          // Animators that are not running, such as ones still in their start delay, are cancelled
          // outright.
          oa.cancel();
        }
      }
    }

    // -1 means no icon, so the result view fades back to the logo instead of showing an icon.
    if (resId != -1) {
      ViewUtils.crossFade(logoView, resultView, new Runnable() {
        @Override public void run() {
          resultView.setImageResource(resId);
        }
      }, null);
    } else {
      playTransition();
    }

    invalidate();
  }

  private void playTransition() {
    ViewUtils.crossFade(resultView, logoView).start();
  }

  @Override
  public void recycle() {
    // Drops the bitmaps and view references so the images can be freed; each glow slot is cleared
    // before the array itself is dropped.
    if (logoBackView != null) { logoBackView.setImageBitmap(null); }
    if (logoView != null) { logoView.setImageBitmap(null); }
    if (glowImages != null) {
      for (int i = 0; i < glowImages.length; i++) {
        glowImages[i].setImageBitmap(null);
        glowImages[i] = null;
      }
    }

    logoBackView = null;
    logoView = null;
    glowImages = null;
  }

  public void setIconResource(int resourceId) { }

  public void setAmplitude(double amplitude) { }

  @Override
  public void setStatus(MusicIdStatus newStatus) {
    // A null status is ignored and the current one is kept.
    if (newStatus == null) {
      return;
    }

    switch (newStatus) {
      case RESTING:
        // Each case returns early when the status is unchanged, so for example a repeated
        // LISTENING does not restart the pulse.
        if (status == MusicIdStatus.RESTING) {
          return;
        }

        // Stops the pulse from repeating and fades any result icon back to the logo.
        showResult(-1);
        break;

      case NO_RESULT:
        if (status == MusicIdStatus.NO_RESULT) {
          return;
        }

        showResult(R.drawable.ic_exclamation);
        break;

      case LISTENING:
        if (status == MusicIdStatus.LISTENING) {
          return;
        }

        startPulse();
        break;

      case MATCHING:
        if (status == MusicIdStatus.MATCHING) {
          return;
        }

        showResult(R.drawable.ic_check);
    }

    // Recorded only after the switch, so the checks above compare against the previous status.
    status = newStatus;
  }
}
