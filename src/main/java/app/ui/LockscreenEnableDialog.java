/*
 * Shows a dialog that offers to turn on the lockscreen feature, with a phone image floating partly
 * above a custom drawn background. After the view is created, two chained one-shot layout passes
 * run in order. The first sizes the image from the dialog width and the drawable's aspect ratio.
 * The second centres and lifts the image, and only then asks LockscreenLayout to place a rotated
 * gradient shape relative to the image's translation. onResume sizes the dialog window, and
 * ButtonClickListener handles both buttons.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.lockscreen.LockscreenManager;

import java.lang.ref.WeakReference;

public class LockscreenEnableDialog extends BaseDialogFragment {

    private ImageView phoneImage;
    private LockscreenLayout contentLayout;
    private TextView titleView;
    private ButtonClickListener clickListener = new ButtonClickListener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_lockscreen_enable, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root of dialog_lockscreen_enable must be a LockscreenLayout, otherwise this cast
        // throws.
        contentLayout = (LockscreenLayout) view;
        phoneImage = (ImageView) view.findViewById(R.id.image);
        if (ViewUtils.isLollipopOrLater()) {
            // With clipping off, the outline only shapes the shadow and the image content is not
            // cut. The corner radius is 11.5% of the width, e.g. about 80 px on a 700 px wide
            // image.
            phoneImage.setClipToOutline(false);
            phoneImage.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() * 0.115f);
                }
            });
        }
        contentLayout.setPhone(phoneImage);
        titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        TextView negativeButton = (TextView) view.findViewById(R.id.negative);
        negativeButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        negativeButton.setOnClickListener(clickListener);
        TextView positiveButton = (TextView) view.findViewById(R.id.positive);
        positiveButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        positiveButton.setOnClickListener(clickListener);

        // First pass sizes the phone image, second pass positions it once it has been measured
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself first makes this run once; the size change below triggers
                // another layout, which would otherwise call it again.
                ViewUtils.removeGlobalLayoutListener(view, this);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) phoneImage.getLayoutParams();
                params.width = (int) (view.getWidth() * 0.79f);
                // Height keeps the drawable's aspect ratio: a 1000 px wide root gives width 790,
                // and a 400×800 drawable then gives height 1580.
                params.height = (int) (params.width * ((double) phoneImage.getDrawable().getIntrinsicHeight() / phoneImage.getDrawable().getIntrinsicWidth()));
                phoneImage.setLayoutParams(params);
                // The new image size is only measured in the next layout pass, so positioning
                // waits for this second listener.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewUtils.removeGlobalLayoutListener(view, this);
                        float translationX = (view.getWidth() - phoneImage.getWidth()) * 0.5f;
                        float titleTop = ((View) titleView.getParent()).getTop() - phoneImage.getHeight()
                                - (getResources().getDimensionPixelSize(R.dimen.margin_xlarge));
                        // Math.min picks the higher placement. For a 1000 px tall image, -470
                        // against a titleTop of -732 gives -732, so the image rises further
                        // whenever the title container requires it.
                        float translationY = Math.min((float) (-phoneImage.getHeight() * 0.47), titleTop);

                        phoneImage.setTranslationY(translationY);
                        phoneImage.setTranslationX(translationX);
                        // Must come after the translations, because setFirstPermission reads the
                        // phone's translationX and translationY to place the background shape.
                        contentLayout.setFirstPermission();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any failure here is only printed, and the window keeps its default size.
        try {
            if (getDialog() != null && getDialog().getWindow() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                float widthRatio = 0.85f;
                if (ViewUtils.isLandscape(getContext())) {
                    widthRatio = 0.5f;
                }
                params.width = (int) (ViewUtils.getScreenWidth(getActivity()) * widthRatio);
                // Example: a 1080 px wide portrait screen gives width 918, then height min(1285,
                // 0.85 × real height), which is 1285 on a 1920 px tall screen.
                params.height = (int) Math.min(params.width * 1.4f, ViewUtils.getRealScreenHeight(getContext()) * 0.85f);
                getDialog().getWindow().setAttributes(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A frame layout that draws one rotated, fully rounded gradient shape behind its children,
     * sized and placed from the view given to setPhone. Nothing is drawn until setFirstPermission
     * has created the bounds.
     */
    public static class LockscreenLayout extends FrameLayout {

        /**
         * Held weakly so the layout does not keep the image alive; each reader returns early once
         * it has been collected.
         */
        private WeakReference<View> phoneRef;

        private Matrix matrix;
        private RectF bounds;
        private Paint paint;
        private float radius;

        public LockscreenLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            // FrameLayout skips onDraw by default; without this call the shape would never be
            // drawn.
            setWillNotDraw(false);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(ColorUtils.getColor(getContext(), R.color.mxm_teal_solid));

            matrix = new Matrix();
        }

        public void setPhone(View phone) {
            if (phone == null) {
                return;
            }
            phoneRef = new WeakReference<>(phone);
        }

        private void initGradient() {
            // Runs once: later calls keep the first bounds and shader even if the phone or layout
            // size changes.
            if (bounds != null) {
                return;
            }
            View phone = phoneRef.get();
            if (phone == null) {
                return;
            }
            bounds = new RectF();
            // Width comes from the phone's height and height from its width. A 790×1580 phone
            // gives a 948×1904 rectangle, and radius 474 fully rounds its short ends.
            bounds.set(0, 0, phone.getHeight() * 0.6f, phone.getWidth() * 2.41f);
            radius = bounds.width() * 0.5f;

            int startColor = ColorUtils.getColor(getContext(), R.color.lockscreen_gradient_start);
            int endColor = ColorUtils.getColor(getContext(), R.color.lockscreen_gradient_end);
            // The gradient runs diagonally across the whole layout, not just the shape, and
            // mirrors beyond it.
            paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), startColor, endColor, Shader.TileMode.MIRROR));
        }

        public void setFirstPermission() {
            View phone = phoneRef.get();
            if (phone == null) {
                return;
            }
            initGradient();
            // Places the rotated background shape relative to the phone image
            float offsetX = bounds.width() * 0.26f;
            float offsetY = bounds.height() * -0.05f;
            float translationX = phone.getTranslationX() + offsetX;
            float translationY = phone.getTranslationY() + offsetY;
            // Rotates 45 degrees about the shape's own centre. It then moves the shape by the
            // phone's translation plus 26% of its width right and 5% of its height up, e.g. 246
            // and 95 px for a 948×1904 shape.
            matrix.setRotate(45, bounds.width() * 0.5f, bounds.height() * 0.5f);
            matrix.postTranslate(translationX, translationY);
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bounds != null) {
                canvas.save();
                canvas.concat(matrix);
                // onDraw runs before the children are drawn, so the phone image appears on top of
                // this shape.
                canvas.drawRoundRect(bounds, radius, radius, paint);
                canvas.restore();
            }
        }
    }

    /**
     * An inner class, so it can call the fragment's getContext and dismissDialog.
     */
    class ButtonClickListener implements View.OnClickListener {
        private ButtonClickListener() {}

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.negative) {
                dismissDialog();
            } else if (id == R.id.positive) {
                // The toast shows only when enabling reports success; the dialog closes in both
                // cases.
                if (LockscreenManager.setLockscreenEnabled(getContext(), true)) {
                    Toast.makeText(getContext(), R.string.lockscreen_enable_notification_enabled, Toast.LENGTH_LONG).show();
                }
                dismissDialog();
            }
        }
    }
}
