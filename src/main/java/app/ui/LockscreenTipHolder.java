/*
 * Lockscreen promo tip. setUpViews gives the card a white rounded background and then runs two
 * one-shot layout passes. These size the icon to the card width, place its drawable with a matrix,
 * and pad the title so the right column matches the icon's height. Clicks enable the lockscreen or
 * open its permission screen, and record the tip as dismissed or hidden before forwarding.
 * TipArrowLayout draws the shape behind the content.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.lockscreen.LockscreenManager;

class LockscreenTipHolder extends TipHolder {

    private ImageView iconView;

    LockscreenTipHolder(Context context, TipType type, ViewGroup parent) {
        super(context, type, parent);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        final TextView titleView;

        // This replaces the tinted background TipHolder set, whose tint for this type is
        // transparent.
        ViewUtils.setBackgroundCompat(getRootView(), ViewUtils.createFilledRoundRect(getContext(), Color.WHITE, ViewUtils.dpToPx(4, getContext())));

        titleView = (TextView) getRootView().findViewById(R.id.holder_tip_title);

        iconView = (ImageView) getRootView().findViewById(R.id.holder_tip_icon);
        iconView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed at once, so this sizing runs only on the first layout; the new
                        // layout params cause another pass.
                        ViewUtils.removeGlobalLayoutListener(iconView, this);

                        // A root width of 1000 px gives an icon of 300 x 360 px.
                        iconView.getLayoutParams().width = (int) (getRootView().getWidth() * 0.3f);
                        iconView.getLayoutParams().height = (int) (iconView.getLayoutParams().width * 1.2f);

                        iconView.setScaleType(ImageView.ScaleType.MATRIX);

                        int drawableWidth = iconView.getDrawable().getIntrinsicWidth();
                        int drawableHeight = iconView.getDrawable().getIntrinsicHeight();

                        int viewWidth = iconView.getLayoutParams().width;
                        int viewHeight = iconView.getLayoutParams().height;

                        float drawableZoomFactor = 0.7f;

                        // Only 70% of the drawable width fits the view: a 200 px wide drawable in
                        // a 300 px view gives scale 300/140, about 2.14.
                        float scale = viewWidth / (drawableWidth * drawableZoomFactor);

                        // This aligns the scaled drawable's bottom with the view bottom minus
                        // padding. A 300 px tall drawable scaled to about 643 px in a 360 px view
                        // gives about -283, minus the padding.
                        float y = -(drawableHeight * scale - viewHeight) - iconView.getPaddingBottom();

                        Matrix matrix = new Matrix();
                        matrix.setScale(scale, scale);
                        // Shifting left by 30% of the scaled width shows the right 70% of the
                        // drawable.
                        matrix.postTranslate(-0.3f * (drawableWidth * scale), y);
                        iconView.setImageMatrix(matrix);

                        // Runs once, after the layout caused by the new icon size, when
                        // right_layout has its real height.
                        iconView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        try {
                                            ViewUtils.removeGlobalLayoutListener(iconView, this);

                                            View view = getRootView().findViewById(
                                                    R.id.right_layout);

                                            // A 360 px icon beside a 300 px right column adds 60
                                            // px to the title's bottom padding, stretching the
                                            // column to match.
                                            if (iconView.getLayoutParams().height > view.getHeight()) {
                                                titleView.setPadding(titleView.getPaddingLeft(), titleView.getPaddingTop(),
                                                        titleView.getPaddingRight(), titleView.getPaddingBottom()
                                                                + (iconView.getLayoutParams().height - view.getHeight()));
                                            }

                                            TipArrowLayout container = (TipArrowLayout) getRootView().findViewById(R.id.container);
                                            container.updatePath();

                                            getRootView().requestLayout();

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });
                    }
                });

        if (ViewUtils.isLollipopOrLater()) {
            // Without clipping, the outline only shapes the elevation shadow.
            iconView.setClipToOutline(false);
            iconView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {

                    float drawableZoomFactor = 0.7f;
                    // Uses the same scale as the matrix, so the radius follows the drawable: 200 x
                    // 2.14 x 0.115 is about 49 px.
                    float scale = view.getWidth() / (iconView.getDrawable().getIntrinsicWidth() * drawableZoomFactor);
                    float scaleFactor = 0.115f;
                    float radius = iconView.getDrawable().getIntrinsicWidth() * scale * scaleFactor;

                    // The rectangle extends past the top and left edges, so inside the view only
                    // the bottom-right corner is rounded; its bottom stops above the padding.
                    outline.setRoundRect(-100, -100, view.getWidth(), view.getHeight()
                            - view.getPaddingBottom(), radius);

                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        final int viewId = view.getId();

        if (viewId == R.id.holder_tip_btn_positive) {
            // If the lockscreen already reports enabled, it is set enabled again, with a toast
            // only when that returns true. Otherwise the permission screen opens from the tip
            // entry point.
            if (LockscreenManager.isLockscreenEnabled(getContext())) {
                if (LockscreenManager.setLockscreenEnabled(getContext(), true)) {
                    Toast.makeText(getContext(), R.string.lockscreen_enable_notification_enabled, Toast.LENGTH_LONG).show();
                }
            } else {
                LockscreenPermissionActivity.start(getContext(), FloatingPermissionService.Entrypoint.TIP);
            }

            // Positive marks the tip dismissed. Negative, and so also a swipe through onDismiss,
            // marks it hidden.
            LockscreenManager.setTipDismissed(getContext());

        } else if (viewId == R.id.holder_tip_btn_negative) {

            LockscreenManager.setTipHidden(getContext());

        }

        super.onClick(view);
    }

    /**
     * Draws a filled grapefruit shape in onDraw, which runs after the background and before the
     * children, so the shape sits behind the content. setWillNotDraw(false) is needed for a
     * LinearLayout to call onDraw.
     */
    public static class TipArrowLayout extends LinearLayout {

        Path path;
        Paint paint;

        public TipArrowLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWillNotDraw(false);
            paint = new Paint();
            paint.setAntiAlias(false);
            paint.setColor(ColorUtils.resolveColor(context, R.color.grapefruit));
        }

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            updatePath();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            updatePath();
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            updatePath();
        }

        public void updatePath() {
            // Skips until there is a first child and a non-zero size; the layout hooks call it
            // again later.
            if (getChildCount() <= 0 || getWidth() <= 0 || getHeight() <= 0) return;

            // With endX 300 and 16 dp = 32 px, the top edge runs to x 332 and the bottom edge to x
            // 210, giving a slanted right side.
            float endX = getChildAt(0).getRight() - getChildAt(0).getPaddingRight();

            path = new Path();
            path.moveTo(0, 0);
            path.lineTo(endX + ViewUtils.dpToPx(16, getContext()), 0);
            path.lineTo(endX * 0.7f, getHeight());
            path.lineTo(0, getHeight());
            path.close();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (paint != null && path != null) {
                canvas.drawPath(path, paint);
            }
        }
    }

}
