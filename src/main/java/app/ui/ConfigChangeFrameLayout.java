package app.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that passes onConfigurationChanged on to a single listener. The platform only
 * calls this when the activity handles the configuration change itself.
 */
public class ConfigChangeFrameLayout extends FrameLayout {

    public interface ConfigChangeListener {

        /**
         * Disparado a partir do momento da alteração de configuração do
         * Android simulando um estado da {@link android.view.View} em
         * alterações de configuração do Android.
         *
         * @param newConfig
         *  A nova configuração do Android.
         */
        void onConfigurationChanged(Configuration newConfig);
    }

    protected ConfigChangeListener configListener;

    /**
     * Método para definir o listener da FrameLayout para o evento de
     * simulação do estado {@link android.view.View} de alteração de configuração
     * dentro do Android.
     *
     * @param listener
     *      O listener {@link app.ui.ConfigChangeFrameLayout.ConfigChangeListener}
     */
    public void setOnConfigurationChangedListener(ConfigChangeListener listener) {
        // Setting a listener replaces the previous one, and null stops notifications.
        configListener = listener;
    }

    public ConfigChangeFrameLayout(Context context) {
        super(context);
    }

    public ConfigChangeFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConfigChangeFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The listener runs after the default View handling has finished.
        if (configListener != null)
            configListener.onConfigurationChanged(newConfig);
    }
}
