package app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that forwards every scroll change to a single listener.
 */
public class ObservableScrollView extends ScrollView {

    public interface ScrollListener {

        /**
         * Disparado a partir do momento em que houver alterações de scroll
         * dentro dessa scrollView.
         */
        void onScrollChanged(int newX, int newY, int oldX, int oldY);
    }

    protected ScrollListener scrollListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
        super.onScrollChanged(newX, newY, oldX, oldY);

        // This runs after super, with the new position before the old one, in the same order as
        // onScrollChanged.
        if (scrollListener != null)
            scrollListener.onScrollChanged(newX, newY, oldX, oldY);
    }

    /**
     * Método para definir o listener do ObservableScrollView para a notificação
     * de eventos de scroll dentro do ScrollView.
     *
     * @param listener
     *      O listener {@link app.ui.ObservableScrollView.ScrollListener}
     */
    public void setScrollListener(ScrollListener listener) {
        // Setting a listener replaces the previous one, and null stops notifications.
        scrollListener = listener;
    }
}
