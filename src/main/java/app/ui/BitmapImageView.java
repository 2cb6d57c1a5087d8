package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that reports every setImageBitmap call to a single listener. Other image setters do
 * not notify it.
 */
public class BitmapImageView extends ImageView {

    public interface BitmapListener {

        /**
         * Notifica quando um Bitmap foi alterado no ImageView.
         *
         * @param bitmap
         * 	O mapa de bits alterado, o mapa de bits definido dentro do componente.
         */
        void onBitmapChanged(final Bitmap bitmap);
    }

    private BitmapListener listener;

    public BitmapImageView(Context context) {
        super(context);
    }

    public BitmapImageView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public BitmapImageView(Context context, AttributeSet attributes, int defaultStyle) {
        super(context, attributes, defaultStyle);
    }

    /**
     * Método para atribuir um mapa de bits ao ImageView.
     *
     * @param bitmap
     * 	O mapa de bits a ser atribuido.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);

        // This runs after super, so the view already holds the bitmap when the listener is called,
        // including a null bitmap.
        if (listener != null)
            listener.onBitmapChanged(bitmap);
    }

    /**
     * Método para atribuir o callback para o ImageView que é
     * utilizado para notificar quando o bitmap do ImageVIew foi
     * atualizado.
     *
     * @param listener
     * 	O callback notificado quando o Bitmap é alterado.
     */
    public void setListener(BitmapListener listener) {
        // There is only one listener. A new one replaces the old, and null stops notifications.
        this.listener = listener;
    }
}
