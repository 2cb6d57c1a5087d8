/*
 * Callback asked to show a tooltip with the given text for a view.
 */
package app.ui;

import android.view.View;

public interface TooltipListener {

    void showTooltip(View view, CharSequence text);

}
