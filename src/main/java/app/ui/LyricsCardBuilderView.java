/*
 * Builds an editable square share card from a ShareCard: a background image, a black overlay whose
 * alpha follows the card opacity, a watermark icon, a draggable quote, a title and a caption. Card
 * coordinates and sizes are in a 640-unit reference space, multiplied by view width / 640 to get
 * pixels. applyStatus pushes card state into the child views, and applyTranslations places them,
 * clamping the quote to stay within the card and above the title. Drags move the quote and pinches
 * scale its text; both are written back to the card when the gesture ends. renderBitmap lays out a
 * separate preview-mode instance at the bitmap's size and draws it onto the loaded background.
 */
package app.ui;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.wnafee.vector.compat.ResourcesCompat;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class LyricsCardBuilderView extends FrameLayout {
   /**
    * Quote translation captured at ACTION_DOWN; the finger delta is added to it while dragging,
    * and it is reset to -1 on up or cancel.
    */
   private float dragStartX;
   private float dragStartY;
   /**
    * Finger position at ACTION_DOWN, used to compute the drag delta on each move.
    */
   private float touchStartX;
   private float touchStartY;
   private boolean dragging;
   /**
    * Shared by scaleDetector, which drives it, and onTouchEvent, which asks it whether a pinch is
    * in progress.
    */
   private ScaleListener scaleListener = new ScaleListener();
   private ImageView backgroundView;
   private View overlayView;
   private ImageView iconView;
   private TextView quoteView;
   /**
    * Never added to the hierarchy; measureQuoteOverflow lays candidate sizes out in it so the
    * visible quoteView is untouched during the size search.
    */
   private TextView measureView;
   private TextView titleView;
   private TextView captionView;
   /**
    * Callback of the background load in flight; both of its outcomes clear it.
    */
   private Callback pendingCallback;
   private Callback imageListener;
   /**
    * Passed as both the placeholder and the error image of the background request.
    */
   private int placeholderRes = -1;
   private ShareCard status;
   /**
    * Stays null in preview mode, so onTouchEvent skips pinch handling there.
    */
   private QuickScaleDetector scaleDetector;
   /**
    * Picks which measure spec dimension drives the square size in onMeasure.
    */
   private boolean measureByWidth = true;
   /**
    * Cached result of searchMaxFontSize in card units. A negative value means not yet computed,
    * and only then does fitTextSize run the search itself.
    */
   private float fittedTextSize = -1.0F;
   private boolean previewMode = false;
   private boolean debugLines = false;
   private View debugTopLine;
   private View debugBottomLine;
   /**
    * Upper bound in pixels on the measured side; a negative value means no cap.
    */
   int maxSide = -1;

   /**
    * Returns a new bitmap owned by the caller, or null when status is null, maxSide is negative,
    * loading fails, or the result is not a square of at least 640 px. It may write a fitted quote
    * size back into status.
    */
   public static Bitmap renderBitmap(Context context, LyricsCardBuilderView view, ShareCard status, int maxSide) {
      if(status != null && maxSide >= 0) {
         // The requested side is first lowered according to the device memory class.
         maxSide = getMaxBitmapSide(context, maxSide);
         Bitmap b = null;

         try {
            try {
               // Blocking load that applies the card rotation around its pivot fractions scaled to
               // maxSide, then crops to a square. RGB_565 uses half the memory of ARGB_8888.
               b = Picasso.with(context).load(status.getBackground().getUri()).rotate((float)status.getBackground().getRotation(), (float)maxSide * status.getBackground().getPivotX(), (float)maxSide * status.getBackground().getPivotY()).resize(maxSide, maxSide).centerCrop().config(Bitmap.Config.RGB_565).get();
            } catch (IOException e) {
               e.printStackTrace();
            }

            // Fallback to the image this view already shows, but only if its tag matches the card
            // URI (meaning it finished loading) and it is wider than 640 px. It is copied as a
            // mutable bitmap so the displayed one is not drawn on.
            if(b == null && view.backgroundView != null && view.backgroundView.getTag() != null && view.backgroundView.getTag().equals(status.getBackground().getUri())) {
               Drawable drawable = view.backgroundView.getDrawable();
               if(drawable instanceof BitmapDrawable && drawable.getIntrinsicWidth() > 640) {
                  b = ((BitmapDrawable)drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
               }
            }

            if(b == null) {
               return null;
            }

            // The card layout is defined in 640-unit space, so only square bitmaps of at least
            // that size are used.
            if(b.getWidth() != b.getHeight() || b.getWidth() < 640) {
               b.recycle();
               return null;
            }

            int side = b.getWidth();
            // Canvas needs a mutable bitmap, and the loaded one may not be.
            if(!b.isMutable()) {
               b = ViewUtils.reloadBitmapViaFile(context, b);
            }

            Canvas canvas = new Canvas(b);
            // The preview instance hides its background view, because the bitmap already holds the
            // background. It also has no scale detector and no layout listener, so translations
            // and text fitting are applied explicitly below.
            LyricsCardBuilderView view1 = new LyricsCardBuilderView(context, status, true);
            if(!view1.applyStatus(side, side)) {
               b.recycle();
               return null;
            }

            // Exact measure and layout make getWidth return side, so the scale is side / 640; for
            // example a 1080 side gives 1.6875.
            view1.measure(MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY));
            view1.layout(0, 0, side, side);
            view1.applyTranslations();
            // Quote size is refitted for the final pixel width and stored in the card when it
            // changes.
            float size = view1.fitTextSize(view1.getQuote(), status.getQuote().getTextSizeValue());
            if(size != status.getQuote().getTextSizeValue()) {
               status.getQuote().setTextSize(size);
               view1.quoteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, view1.getCurrentScale() * size);
            }

            // Children are drawn over the background pixels already in the bitmap.
            view1.draw(canvas);
            return b;
         } catch (Exception e) {
            if(b != null) {
               b.recycle();
            }

            e.printStackTrace();
            AppLogger.errorWithThrowable("LyricsCardBuilderView", "Unable to build the card bitmap", e);
            return null;
         } catch (Error e) {
            if(b != null) {
               b.recycle();
            }

            e.printStackTrace();
            AppLogger.errorWithThrowable("LyricsCardBuilderView", "Unable to build the card bitmap", e);
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Caps the side by memory class: below 64 the cap is 640, below 128 it is 1080, otherwise there
    * is no cap. For example, desired 2048 with memory class 96 gives 1080, and desired 800 with
    * class 32 gives 640. On failure the desired value is returned unchanged.
    */
   public static int getMaxBitmapSide(Context context, int desiredMaxSize) {
      try {
         // "activity" is the value of Context.ACTIVITY_SERVICE.
         ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
         int memoryClass = activityManager.getMemoryClass();
         AppLogger.info("LyricsCardBuilderView", "memoryClass: " + memoryClass);
         int limit = desiredMaxSize;
         if(memoryClass < 64) {
            limit = 640;
         } else if(memoryClass < 128) {
            limit = 1080;
         }

         return Math.min(desiredMaxSize, limit);
      } catch (Exception e) {
         e.printStackTrace();
         return desiredMaxSize;
      }
   }

   /**
    * Used for XML inflation, with a default card and non-preview mode.
    */
   public LyricsCardBuilderView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initViews(ShareCard.createDefault(this.getContext()));
   }

   public LyricsCardBuilderView(Context context, ShareCard status, boolean previewMode) {
      super(context);
      this.previewMode = previewMode;
      this.initViews(status);
   }

   public LyricsCardBuilderView(Context context) {
      this(context, false);
   }

   public LyricsCardBuilderView(Context context, boolean previewMode) {
      this(context, ShareCard.createDefault(context), previewMode);
   }

   /**
    * Children are added in drawing order: background, overlay, icon, quote, title, caption, then
    * any debug lines. It must run before applyStatus, because it sets status and creates every
    * view that applyStatus reads.
    */
   private void initViews(ShareCard status) {
      this.status = status;
      this.backgroundView = new ImageView(this.getContext());
      this.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.addView(this.backgroundView, params);
      this.overlayView = new View(this.getContext());
      // The overlay's colour drawable later gets its alpha from the card opacity in applyStatus.
      this.overlayView.setBackgroundColor(Color.BLACK);
      params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      this.addView(this.overlayView, params);
      this.iconView = new ImageView(this.getContext());
      // Starts at the unscaled watermark size; applyStatus replaces it with the scaled size.
      params = new LayoutParams((int)this.status.getWatermark().getWidth(), (int)this.status.getWatermark().getHeight());
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.addView(this.iconView, params);
      this.quoteView = new TextView(this.getContext());
      // Font padding is disabled on both quoteView and measureView so their measured heights
      // agree.
      this.quoteView.setIncludeFontPadding(false);
      params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.addView(this.quoteView, params);
      this.measureView = new TextView(this.getContext());
      this.measureView.setIncludeFontPadding(false);
      this.measureView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      this.titleView = new TextView(this.getContext());
      this.titleView.setMaxLines(1);
      this.titleView.setEllipsize(TextUtils.TruncateAt.END);
      params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.addView(this.titleView, params);
      this.captionView = new TextView(this.getContext());
      this.captionView.setMaxLines(1);
      this.captionView.setEllipsize(TextUtils.TruncateAt.END);
      params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.addView(this.captionView, params);
      // Clipping to the view rectangle keeps the rotated background and any translated children
      // inside the card bounds.
      if(ViewUtils.isLollipopOrLater()) {
         this.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
               outline.setRect(0, 0, view.getWidth(), view.getHeight());
            }
         });
         this.setClipToOutline(true);
      }

      if(!this.previewMode) {
         this.scaleDetector = new QuickScaleDetector(this.getContext(), this.scaleListener);
      }

      this.addDebugLines();
   }

   /**
    * Adds red and green marker lines only outside preview mode and when debugLines is set.
    * measureQuoteOverflow moves them to the measured quote height and to the title Y.
    */
   private void addDebugLines() {
      if(!this.previewMode && this.debugLines) {
         this.quoteView.setBackgroundResource(R.color.black_20a);
         this.debugTopLine = new View(this.getContext());
         this.debugTopLine.setBackgroundColor(Color.RED);
         LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)ViewUtils.dpToPx(2.0F, this.getContext()));
         params.gravity = Gravity.TOP | Gravity.LEFT;
         this.addView(this.debugTopLine, params);
         this.debugBottomLine = new View(this.getContext());
         this.debugBottomLine.setBackgroundColor(Color.GREEN);
         params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)ViewUtils.dpToPx(2.0F, this.getContext()));
         params.gravity = Gravity.TOP | Gravity.LEFT;
         this.addView(this.debugBottomLine, params);
      }
   }

   /**
    * Returns false before the first layout, when width or height is 0. onSizeChanged applies the
    * card later.
    */
   private boolean updateLayoutIfSized() {
      return this.applyStatus(this.getWidth(), this.getHeight());
   }

   /**
    * Copies every card value into the child views, converting card units to pixels with width /
    * 640. Returns false on a zero size.
    */
   private boolean applyStatus(int width, int height) {
      if(width != 0 && height != 0) {
         final float scale = scaleForWidth(width);
         Log.i("LyricsCardBuilderView", "LyricsCardBuilderView: notifyStatusChanged - scale: " + scale);
         // Loads the image only when the URI differs from the tag. The tag is set only on success,
         // so a failed load is retried on the next apply.
         if(this.backgroundView.getTag() == null || !this.status.getBackground().getUri().equals(this.backgroundView.getTag())) {
            if(!this.previewMode) {
               // Clearing the tag makes isImageShown false while the load is in flight.
               this.backgroundView.setTag(null);
               RequestCreator request = Picasso.with(this.getContext()).load(this.status.getBackground().getUri());
               // Requested at the card's background size times the scale, then cropped.
               request.resize((int)(this.status.getBackground().getWidth() * scale), (int)(this.status.getBackground().getHeight() * scale));
               request.centerCrop();
               request.placeholder(this.placeholderRes);
               request.error(this.placeholderRes);
               final Callback pendingTarget = new Callback() {
                  public void onSuccess() {
                     LyricsCardBuilderView.this.pendingCallback = null;
                     LyricsCardBuilderView.this.backgroundView.setTag(LyricsCardBuilderView.this.status.getBackground().getUri());
                     if(LyricsCardBuilderView.this.imageListener != null) {
                        LyricsCardBuilderView.this.imageListener.onSuccess();
                     }
                  }

                  public void onError() {
                     LyricsCardBuilderView.this.pendingCallback = null;
                     if(LyricsCardBuilderView.this.imageListener != null) {
                        LyricsCardBuilderView.this.imageListener.onError();
                     }
                  }
               };
               this.pendingCallback = pendingTarget;
               request.into(this.backgroundView, pendingTarget);
            } else {
               // Preview mode never loads the image; renderBitmap supplies the background pixels
               // itself.
               this.backgroundView.setVisibility(View.GONE);
            }
         }

         // Pivot fractions become pixels. For example, 0.5 on a 1080 px view gives 540.
         this.backgroundView.setPivotX((float)width * this.status.getBackground().getPivotX());
         this.backgroundView.setPivotY((float)height * this.status.getBackground().getPivotY());
         this.backgroundView.setRotation((float)this.status.getBackground().getRotation());
         // Opacity 0..1 maps to alpha 0..255; for example, 0.4 gives 102.
         this.overlayView.getBackground().setAlpha((int)(this.status.getOpacity() * 255.0F));
         this.iconView.setScaleType(this.status.getWatermark().getScaleType());
         this.iconView.getLayoutParams().width = (int)(this.status.getWatermark().getWidth() * scale);
         this.iconView.getLayoutParams().height = (int)(this.status.getWatermark().getHeight() * scale);
         this.iconView.setPivotX((float)this.iconView.getLayoutParams().width * this.status.getWatermark().getPivotX());
         this.iconView.setPivotY((float)this.iconView.getLayoutParams().height * this.status.getWatermark().getPivotY());
         this.iconView.setRotation((float)this.status.getWatermark().getRotation());
         Drawable drawable = ResourcesCompat.getDrawable(this.getContext(), this.status.getWatermark().getDrawableId(this.getContext()));
         if(this.previewMode) {
            ViewUtils.disableVectorCaching(drawable);
         }

         this.iconView.setImageDrawable(drawable);
         ShareCard.TextElement quoteElement = this.status.getQuote();
         // The quote text goes through the font's processing step rather than a plain setText,
         // unlike the title.
         quoteElement.getTextFont().setProcessedText(this.getContext(), this.quoteView, quoteElement.getText());
         this.quoteView.setGravity(quoteElement.getTextGravity());
         this.quoteView.setTextColor(quoteElement.getTextColor());
         // Text sizes are in card units times the scale, set as pixels; for example, 40 at width
         // 1080 gives 67.5 px.
         this.quoteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, quoteElement.getTextSizeValue() * scale);
         this.quoteView.setPadding((int)(quoteElement.getPaddingLeft() * scale), (int)(quoteElement.getPaddingTop() * scale), (int)(quoteElement.getPaddingRight() * scale), (int)(quoteElement.getPaddingBottom() * scale));
         // measureView gets the same padding as the quote so its measurements match the visible
         // view.
         this.measureView.setPadding((int)(quoteElement.getPaddingLeft() * scale), (int)(quoteElement.getPaddingTop() * scale), (int)(quoteElement.getPaddingRight() * scale), (int)(quoteElement.getPaddingBottom() * scale));
         ShareCard.TextElement titleElement = this.status.getTitle();
         this.titleView.setText(titleElement.getText());
         this.titleView.setTypeface(titleElement.getTextFont().getTypeface(this.getContext()));
         this.titleView.setGravity(titleElement.getTextGravity());
         this.titleView.setTextColor(titleElement.getTextColor());
         this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleElement.getTextSizeValue() * scale);
         this.titleView.setPadding((int)(titleElement.getPaddingLeft() * scale), (int)(titleElement.getPaddingTop() * scale), (int)(titleElement.getPaddingRight() * scale), (int)(titleElement.getPaddingBottom() * scale));
         ShareCard.TextElement bottomElement = this.status.getSubtitle();
         // The caption is always shown in upper case.
         this.captionView.setText(bottomElement.getText().toUpperCase());
         this.captionView.setTypeface(bottomElement.getTextFont().getTypeface(this.getContext()));
         this.captionView.setGravity(bottomElement.getTextGravity());
         this.captionView.setTextColor(bottomElement.getTextColor());
         this.captionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bottomElement.getTextSizeValue() * scale);
         this.captionView.setPadding((int)(bottomElement.getPaddingLeft() * scale), (int)(bottomElement.getPaddingTop() * scale), (int)(bottomElement.getPaddingRight() * scale), (int)(bottomElement.getPaddingBottom() * scale));
         if(!this.previewMode) {
            // A one-shot listener that runs after the next layout, when real view heights exist.
            // It positions the views, shrinks the quote if it no longer fits, and then unregisters
            // itself.
            this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @SuppressWarnings("deprecation")
               public void onGlobalLayout() {
                  LyricsCardBuilderView.this.applyTranslations();
                  float size = LyricsCardBuilderView.this.fitTextSize(LyricsCardBuilderView.this.getQuote(), LyricsCardBuilderView.this.status.getQuote().getTextSizeValue());
                  if(size != LyricsCardBuilderView.this.status.getQuote().getTextSizeValue()) {
                     LyricsCardBuilderView.this.status.getQuote().setTextSize(size);
                     LyricsCardBuilderView.this.quoteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, LyricsCardBuilderView.this.getCurrentScale() * size);
                  }

                  LyricsCardBuilderView.this.getViewTreeObserver().
                          removeGlobalOnLayoutListener(this);
               }
            });
            // Also applied at once so positions update before that layout pass.
            this.applyTranslations();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Converts card coordinates to pixel translations. When the quote is clamped, the clamped value
    * is written back in card units. For example, at scale 1.5 a quote x of 100 becomes 150 px; if
    * clamping yields 120, the card x becomes 80.
    */
   public void applyTranslations() {
      float scale = this.getCurrentScale();
      float titleX;
      float titleY;
      float quoteX;
      float quoteY;
      ShareCard.ImageElement iconElement = this.status.getWatermark();
      this.iconView.setTranslationX(iconElement.getX() * scale);
      this.iconView.setTranslationY(iconElement.getY() * scale);
      ShareCard.TextElement bottomElement = this.status.getSubtitle();
      this.captionView.setTranslationX(bottomElement.getX() * scale);
      this.captionView.setTranslationY(bottomElement.getY() * scale);
      ShareCard.TextElement titleElement = this.status.getTitle();
      titleX = scale * titleElement.getX();
      titleY = scale * titleElement.getY();
      // When the title moves, its Y becomes the quote's maximum height.
      if(this.titleView.getTranslationY() != titleY) {
         this.quoteView.setMaxHeight((int)titleY);
      }

      // The title must be translated before the quote is clamped, because clampVertical reads the
      // title's translation.
      this.titleView.setTranslationX(titleX);
      this.titleView.setTranslationY(titleY);
      ShareCard.TextElement quoteElement = this.status.getQuote();
      quoteX = this.clampHorizontal(quoteElement.getX() * scale);
      if(quoteX != quoteElement.getX() * scale) {
         quoteElement.setX(quoteX / scale);
      }

      quoteY = this.clampVertical(quoteElement.getY() * scale);
      if(quoteY != quoteElement.getY() * scale) {
         quoteElement.setY(quoteY / scale);
      }

      this.quoteView.setTranslationX(quoteX);
      this.quoteView.setTranslationY(quoteY);
      this.onDragUpdated();
   }

   private float getCurrentScale() {
      return scaleForWidth(this.getWidth());
   }

   /**
    * The reference width is 640, so a 1280 px view has scale 2.0.
    */
   private float scaleForWidth(int usingWidth) {
      return (float)usingWidth / 640.0F;
   }

   /**
    * Renders this view's card, and may reuse the image this view already shows as a fallback.
    */
   public Bitmap renderCard(int maxSide) {
      return renderBitmap(this.getContext(), this, this.status, maxSide);
   }

   public void setPlaceholder(int placeholder) {
      this.placeholderRes = placeholder;
   }

   /**
    * The card is saved as JSON alongside the FrameLayout state.
    */
   public Parcelable onSaveInstanceState() {
      Bundle bundle = new Bundle();
      bundle.putParcelable("instanceState", super.onSaveInstanceState());
      bundle.putString("mStatus", this.status.toJson());
      return bundle;
   }

   /**
    * Replaces the card from the bundle, but does not refresh the child views.
    */
   public void onRestoreInstanceState(Parcelable state) {
      if(state instanceof Bundle) {
         Bundle bundle = (Bundle)state;
         this.status = ShareCard.fromJson(bundle.getString("mStatus"));
         state = bundle.getParcelable("instanceState");
      }

      super.onRestoreInstanceState(state);
   }

   /**
    * Takes one dimension, optionally capped by maxSide, and passes the same spec for both
    * dimensions so the view is square. For example, an exact width of 1200 with maxSide 1080 gives
    * an exact 1080×1080.
    */
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int spec;
      int size;
      if(this.measureByWidth) {
         spec = MeasureSpec.getMode(widthMeasureSpec);
         if(this.maxSide < 0) {
            size = MeasureSpec.getSize(widthMeasureSpec);
         } else {
            size = Math.min(MeasureSpec.getSize(widthMeasureSpec), this.maxSide);
         }
      } else {
         spec = MeasureSpec.getMode(heightMeasureSpec);
         if(this.maxSide < 0) {
            size = MeasureSpec.getSize(heightMeasureSpec);
         } else {
            size = Math.min(MeasureSpec.getSize(heightMeasureSpec), this.maxSide);
         }
      }

      spec = MeasureSpec.makeMeasureSpec(size, spec);
      super.onMeasure(spec, spec);
   }

   /**
    * The apply is posted so it runs after the current layout pass, when getWidth reports the new
    * size. It runs only when the card is ready.
    */
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);

      try {
         if(this.isReady()) {
            this.post(new Runnable() {
               public void run() {
                  try {
                     LyricsCardBuilderView.this.updateLayoutIfSized();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

               }
            });
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns false while disabled. Every event is first fed to the scale detector, so the pinch
    * state is current for the switch below.
    */
   public boolean onTouchEvent(MotionEvent event) {
      if(!this.isEnabled()) {
         return false;
      } else {
         if(this.scaleDetector != null) {
            this.scaleDetector.onTouchEvent(event);
         }

         ViewConfiguration.get(this.getContext()).getScaledTouchSlop();
         switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // Stops a parent container from stealing the drag.
            if(this.getParent() != null) {
               this.getParent().requestDisallowInterceptTouchEvent(true);
            }

            this.dragging = true;
            this.touchStartX = event.getX();
            this.touchStartY = event.getY();
            this.dragStartX = this.quoteView.getTranslationX();
            this.dragStartY = this.quoteView.getTranslationY();
            return true;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            // On release the pixel translation is stored back into the card in card units.
            this.status.getQuote().setX(this.quoteView.getTranslationX() / this.getCurrentScale());
            this.status.getQuote().setY(this.quoteView.getTranslationY() / this.getCurrentScale());
            this.dragging = false;
            this.dragStartX = -1.0F;
            this.dragStartY = -1.0F;
            this.touchStartX = -1.0F;
            this.touchStartY = -1.0F;
            return true;
         case MotionEvent.ACTION_MOVE:
            // A pinch ends dragging. Later moves then return false until the next ACTION_DOWN.
            if(this.scaleListener.isScaling()) {
               this.dragging = false;
               float size = this.scaleListener.computeScaledTextSize();
               this.quoteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getCurrentScale() * size);
               // Clamping is posted because the new text size changes the quote's measured size
               // only after relayout.
               this.quoteView.post(new Runnable() {
                  public void run() {
                     LyricsCardBuilderView.this.quoteView.setTranslationX(LyricsCardBuilderView.this.clampHorizontal(LyricsCardBuilderView.this.quoteView.getTranslationX()));
                     LyricsCardBuilderView.this.quoteView.setTranslationY(LyricsCardBuilderView.this.clampVertical(LyricsCardBuilderView.this.quoteView.getTranslationY()));
                     LyricsCardBuilderView.this.onDragUpdated();
                  }
               });
            } else {
               if(!this.dragging) {
                  return false;
               }

               float deltaX = event.getX() - this.touchStartX;
               float deltaY = event.getY() - this.touchStartY;
               // The new position is the translation at touch-down plus the finger delta, clamped.
               this.quoteView.setTranslationX(this.clampHorizontal(this.dragStartX + deltaX));
               this.quoteView.setTranslationY(this.clampVertical(this.dragStartY + deltaY));
               this.onDragUpdated();
            }

            return true;
         default:
            return super.onTouchEvent(event);
         }
      }
   }

   /**
    * Free space is the view width minus padding and the widest line, since quoteView spans the
    * full width. Gravity 3 (LEFT) allows 0..free, 1 (CENTER_HORIZONTAL) allows -free/2..free/2,
    * and 5 (RIGHT) allows -free..0. Any other gravity is not clamped. For example, width 640,
    * padding 20+20 and a 400 px line give free = 200, so centred text is allowed from -100 to 100.
    */
   private float clampHorizontal(float x) {
      float minX = 0.0F;
      float maxX = 0.0F;
      float width = this.measureTextWidth(this.quoteView);
      if(this.status.getQuote().getTextGravity() == 3) {
         maxX = (float)this.getWidth() - ((float)this.quoteView.getPaddingLeft() + width + (float)this.quoteView.getPaddingRight());
      } else if(this.status.getQuote().getTextGravity() == 1) {
         minX = -(((float)this.getWidth() - ((float)this.quoteView.getPaddingLeft() + width + (float)this.quoteView.getPaddingRight())) / 2.0F);
         maxX = ((float)this.getWidth() - ((float)this.quoteView.getPaddingLeft() + width + (float)this.quoteView.getPaddingRight())) / 2.0F;
      } else {
         if(this.status.getQuote().getTextGravity() != 5) {
            return x;
         }

         minX = -((float)this.getWidth() - ((float)this.quoteView.getPaddingLeft() + width + (float)this.quoteView.getPaddingRight()));
      }

      return Math.max(Math.min(x, maxX), minX);
   }

   /**
    * Keeps the quote between the top and the title, that is 0..titleY minus quote height. If the
    * quote is taller than that space the upper bound is negative and the result is 0.
    */
   private float clampVertical(float y) {
      float maxY = this.titleView.getTranslationY() - (float)this.quoteView.getHeight();
      return Math.max(Math.min(y, maxY), 0.0F);
   }

   /**
    * Width of the widest laid-out line, or 0 when the view has no layout yet.
    */
   private float measureTextWidth(TextView view) {
      if(view == null) {
         return 0.0F;
      } else {
         Layout layout = view.getLayout();
         if(layout == null) {
            return 0.0F;
         } else {
            float max = 0.0F;

            for(int i = 0; i < layout.getLineCount(); ++i) {
               float lineMax = layout.getLineWidth(i);
               if(lineMax > max) {
                  max = lineMax;
               }
            }

            return max;
         }
      }
   }

   /**
    * Lays the quote out in measureView at the full view width with the given size in card units.
    * It returns the space left above the title; zero or more means it fits. For example, a title Y
    * of 500 and a text height of 420 give 80.
    */
   public float measureQuoteOverflow(String quote, float textSize) {
      float scale = this.getCurrentScale();
      ShareCard.TextElement quoteElement = this.status.getQuote();
      this.measureView.setGravity(quoteElement.getTextGravity());
      quoteElement.getTextFont().setProcessedText(this.getContext(), this.measureView, quote);
      this.measureView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale);
      float textHeight = ViewUtils.measureViewHeightAtWidth(this.measureView, this.getWidth(), true);
      float notchY = this.titleView.getTranslationY();
      if(this.debugTopLine != null) {
         this.debugTopLine.setTranslationY(textHeight);
      }

      if(this.debugBottomLine != null) {
         this.debugBottomLine.setTranslationY(notchY);
      }

      return notchY - textHeight;
   }

   /**
    * An empty quote, or a size of zero or less, always counts as fitting.
    */
   public boolean fitsWithin(String quote, float textSize) {
      if(!TextUtils.isEmpty(quote) && !(textSize <= 0.0F)) {
         float overflow = this.measureQuoteOverflow(quote, textSize);
         return overflow >= 0.0F;
      } else {
         return true;
      }
   }

   /**
    * Makes width the dimension that sets the square side in onMeasure.
    */
   public void setWitdhMaset() {
      this.measureByWidth = true;
   }

   /**
    * Makes height the dimension that sets the square side in onMeasure.
    */
   public void setHeightMaster() {
      this.measureByWidth = false;
   }

   public void setMaxSide(int maxSide) {
      this.maxSide = maxSide;
   }

   public void onLayoutUpdated() {
   }

   private void onDragUpdated() {
   }

   /**
    * A new font changes text metrics, so the quote size is refitted before the card is reapplied.
    */
   public void setQuoteFont(TextFont font) {
      this.status.getQuote().setTextFont(font);
      this.refreshQuote();
      this.updateLayoutIfSized();
   }

   public TextFont getQuoteFont() {
      return this.status.getQuote().getTextFont();
   }

   /**
    * Gravity codes 3, 1 and 5 are the Gravity LEFT, CENTER_HORIZONTAL and RIGHT values, and each
    * is applied to all three text elements.
    */
   public void setAlignmentLeft() {
      this.status.getQuote().setTextGravity(3);
      this.status.getTitle().setTextGravity(3);
      this.status.getSubtitle().setTextGravity(3);
      this.refreshQuote();
      this.updateLayoutIfSized();
   }

   public void setAlignmentCenter() {
      this.status.getQuote().setTextGravity(1);
      this.status.getTitle().setTextGravity(1);
      this.status.getSubtitle().setTextGravity(1);
      this.refreshQuote();
      this.updateLayoutIfSized();
   }

   public void setAlignmentRight() {
      this.status.getQuote().setTextGravity(5);
      this.status.getTitle().setTextGravity(5);
      this.status.getSubtitle().setTextGravity(5);
      this.refreshQuote();
      this.updateLayoutIfSized();
   }

   public boolean isQuoteBold() {
      return this.status.getQuote().isCenterGravity();
   }

   public boolean isQuoteItalic() {
      return this.status.getQuote().isStartGravity();
   }

   public boolean isQuoteUnderlined() {
      return this.status.getQuote().isEndGravity();
   }

   /**
    * True when a card exists and reports itself not empty; onSizeChanged applies the card only in
    * that case.
    */
   public boolean isReady() {
      return this.status != null && !this.status.isEmpty();
   }

   /**
    * The new card is applied at once if the view has a size.
    */
   public void setStatus(ShareCard status) {
      this.status = status;
      this.updateLayoutIfSized();
   }

   public String getQuote() {
      return this.status.getQuote().getText();
   }

   /**
    * Null or empty input is ignored, as is text that is empty after trimming. Longer text is cut
    * to MAX_TEXT_LENGTH. The size is fitted for the new text before the text is stored.
    */
   public void setQuote(String quote) {
      if(!TextUtils.isEmpty(quote)) {
         String trimmed = ShareCard.trimText(quote);
         if(TextUtils.isEmpty(trimmed)) {
            return;
         }

         if(trimmed != null && trimmed.length() > ShareCard.MAX_TEXT_LENGTH) {
            trimmed = trimmed.substring(0, ShareCard.MAX_TEXT_LENGTH);
         }

         this.applyQuoteText(trimmed);
         this.status.getQuote().setText(trimmed);
         this.updateLayoutIfSized();
      }
   }

   public void refreshQuote() {
      this.applyQuoteText(this.status.getQuote().getText());
   }

   /**
    * Always reruns the size search, refreshing the cache, then stores the current size capped at
    * the fitted maximum.
    */
   public void applyQuoteText(String quote) {
      this.searchMaxFontSize(quote);
      float size = this.fitTextSize(quote, this.status.getQuote().getTextSizeValue());
      this.status.getQuote().setTextSize(size);
      this.updateLayoutIfSized();
   }

   /**
    * Clamps the size to at least PADDING_LIMIT, then caps it at the cached fitted maximum. With a
    * fitted value of 37.5, an input of 48 gives 37.5, and an input of 20 gives 20.
    */
   private float fitTextSize(String quote, float originalSize) {
      if(TextUtils.isEmpty(quote)) {
         return originalSize;
      } else {
         originalSize = Math.max(ShareCard.PADDING_LIMIT, originalSize);
         if(this.fittedTextSize < 0.0F) {
            this.searchMaxFontSize(quote);
         }

         return Math.min(this.fittedTextSize, originalSize);
      }
   }

   // Step search: halves and reverses the step each time the fit flips, until the step is small and the size fits.
   private float searchMaxFontSize(String quote) {
      // Starts at PADDING_LIMIT on the first run; after that it starts halfway between the limit
      // and the previous result, for example limit 10 and previous 40 give 25.
      long start = System.currentTimeMillis();
      float middle;
      if(this.fittedTextSize < 0.0F) {
         middle = ShareCard.PADDING_LIMIT;
      } else {
         middle = (ShareCard.PADDING_LIMIT + this.fittedTextSize) * 0.5F;
      }

      boolean fitsLast = this.fitsWithin(quote, middle);
      float step;
      // The first step grows the size if the start fits and shrinks it if not.
      if(fitsLast) {
         step = ShareCard.PADDING_LIMIT;
      } else {
         step = -ShareCard.PADDING_LIMIT;
      }

      int count = 1;
      // Step search for the largest quote size that fits above the title. The step starts at
      // PADDING_LIMIT and is halved and reversed each time the fit result flips. The loop ends
      // once the step is at most 0.1 and the last probe fits, so the result is a fitting size
      // near the boundary, or once the size reaches zero without fitting, which falls back to
      // PADDING_LIMIT. For example, with a limit of 10: 10 fits, 20 fits, 30 fails (step
      // becomes -5), 25 fits (step becomes 2.5), 27.5, and so on.
      while((Math.abs(step) > 0.1F || !fitsLast) && (fitsLast || middle > 0.0F)) {
         middle += step;
         boolean fits = this.measureQuoteOverflow(quote, middle) > 0.0F;
         if(fitsLast != fits) {
            step *= -0.5F;
         }

         fitsLast = fits;
         ++count;
      }

      // No fitting size was found, so the minimum is used.
      if(!fitsLast) {
         middle = ShareCard.PADDING_LIMIT;
      }

      AppLogger.info("updateMaxSize", "--------------------------------");
      AppLogger.info("updateMaxSize", "count: " + count);
      AppLogger.info("updateMaxSize", "time: " + (System.currentTimeMillis() - start));
      AppLogger.info("updateMaxSize", "ms/s: " + (float)(System.currentTimeMillis() - start) / (float)count);
      // Cached so fitTextSize can skip the search until it is rerun.
      this.fittedTextSize = middle;
      return middle;
   }

   /**
    * Grows the quote by 3 units only if the larger size still fits, and reports whether it did.
    */
   public boolean increaseFontSize() {
      if(!this.fitsWithin(this.status.getQuote().getText(), this.status.getQuote().getTextSizeValue() + 3.0F)) {
         return false;
      } else {
         this.status.getQuote().setTextSize(this.status.getQuote().getTextSizeValue() + 3.0F);
         this.updateLayoutIfSized();
         return true;
      }
   }

   /**
    * Refuses to go below PADDING_LIMIT; for example, with a limit of 10 a size of 12 would drop to
    * 9, so it stays at 12.
    */
   public void decreaseFontSize() {
      if(this.status.getQuote().getTextSizeValue() - 3.0F < ShareCard.PADDING_LIMIT) {
         return;
      } else {
         this.status.getQuote().setTextSize(this.status.getQuote().getTextSizeValue() - 3.0F);
         this.updateLayoutIfSized();
      }
   }

   public float getOpacity() {
      return this.status.getOpacity();
   }

   /**
    * Returns early when the opacity is unchanged, which avoids a full reapply.
    */
   public void setOpacity(float opacity) {
      if(this.status.getOpacity() == opacity) {
         return;
      }

      this.status.setOpacity(opacity);
      this.updateLayoutIfSized();
   }

   /**
    * Steps of 0.01, bounded by MAX_OPACITY.
    */
   public void increaseOpacity() {
      this.setOpacity(Math.min(this.status.getOpacity() + 0.01F, ShareCard.MAX_OPACITY));
   }

   /**
    * Steps of 0.01, bounded by MIN_OPACITY.
    */
   public void decreaseOpacity() {
      this.setOpacity(Math.max(this.status.getOpacity() - 0.01F, ShareCard.MIN_OPACITY));
   }

   public Uri getImageUri() {
      return this.status.getBackground().getUri();
   }

   public void setImage(Uri uri) {
      this.setImage(uri, false);
   }

   public void setImage(Uri uri, boolean resetRotation) {
      this.setImage(uri, resetRotation, false);
   }

   /**
    * With forceReload the tag is cleared, so applyStatus reloads even the same URI, and the URI is
    * also evicted from the album-art loader.
    */
   public void setImage(Uri uri, boolean resetRotation, boolean forceReload) {
      this.status.getBackground().setUri(uri);
      if(resetRotation) {
         this.status.getBackground().setRotation(0);
      }

      if(forceReload) {
         this.backgroundView.setTag(null);
         this.backgroundView.setBackground(null);
         AlbumArtLoader.getAlbumArtLoader().evict(uri);
      }

      this.updateLayoutIfSized();
   }

   public void setImageListener(Callback listener) {
      this.imageListener = listener;
   }

   /**
    * True only when the loaded image's tag matches the card's current URI; any exception gives
    * false.
    */
   public boolean isImageShown() {
      try {
         return this.backgroundView != null && this.backgroundView.getTag() != null && this.status != null && this.backgroundView.getTag().equals(this.status.getBackground().getUri());
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Rotation 0 is applied immediately if the view has a size.
    */
   public void setImageDefaultRotation() {
      if(this.status == null) {
         return;
      }

      try {
         this.status.getBackground().setRotation(0);
         this.updateLayoutIfSized();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Each call subtracts 90 degrees, kept in 0..359; for example 0 becomes 270 and 90 becomes 0.
    */
   public void rotateImage() {
      if(this.status == null) {
         return;
      }

      try {
         this.status.getBackground().setRotation((this.status.getBackground().getRotation() - 90 + 360) % 360);
         this.updateLayoutIfSized();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Tracks the pinch span ratio. During the gesture it switches the card to a software layer and
    * restores the previous layer type when the gesture ends.
    */
   class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
      private float startSpan;
      private float currentSpan;
      private boolean scaling;
      private int originalLayerType;

      private ScaleListener() {
      }

      public boolean onScaleBegin(ScaleGestureDetector detector) {
         this.scaling = true;
         this.startSpan = detector.getCurrentSpan();
         this.currentSpan = this.startSpan;
         this.originalLayerType = LyricsCardBuilderView.this.getLayerType();
         LyricsCardBuilderView.this.setLayerType(LAYER_TYPE_SOFTWARE, null);
         return true;
      }

      public boolean onScale(ScaleGestureDetector detector) {
         this.currentSpan = detector.getCurrentSpan();
         return true;
      }

      public void onScaleEnd(ScaleGestureDetector detector) {
         // The pixel text size reached during the pinch is stored back in card units.
         LyricsCardBuilderView.this.status.getQuote().setTextSize(LyricsCardBuilderView.this.quoteView.getTextSize() / LyricsCardBuilderView.this.getCurrentScale());
         this.startSpan = -1.0F;
         this.currentSpan = -1.0F;
         this.scaling = false;
         LyricsCardBuilderView.this.setLayerType(this.originalLayerType, null);
      }

      /**
       * Multiplies the card size by the span ratio, then fits the result. For example, 40 at a
       * span ratio of 300/200 gives 60, capped at the fitted maximum. The card size changes only
       * in onScaleEnd, so the ratio is always relative to the gesture start.
       */
      public float computeScaledTextSize() {
         float factor = this.currentSpan / this.startSpan;
         return LyricsCardBuilderView.this.fitTextSize(LyricsCardBuilderView.this.getQuote(), LyricsCardBuilderView.this.status.getQuote().getTextSizeValue() * factor);
      }

      public boolean isScaling() {
         return this.scaling;
      }
   }

   /**
    * On KitKat and later, quick-scale (double-tap then drag) is turned off, so only two-finger
    * pinches start a scale.
    */
   class QuickScaleDetector extends ScaleGestureDetector {
      @TargetApi(Build.VERSION_CODES.KITKAT)
      public QuickScaleDetector(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
         super(context, listener);
         if(ViewUtils.isApiAtLeast(Build.VERSION_CODES.KITKAT)) {
            this.setQuickScaleEnabled(false);
         }

      }
   }
}
