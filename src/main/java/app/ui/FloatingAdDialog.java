/*
 * Floating menu whose content is a newly built display-mode view, wired to the given listener and
 * shown over the parent lyrics view.
 */
package app.ui;

import android.annotation.SuppressLint;

@SuppressLint("ViewConstructor")
public class FloatingAdDialog
        extends FloatingMenu<FloatingDisplayModeView> {

    public FloatingAdDialog(
            final FloatingLyricsView parent,
            FloatingDisplayModeView.DisplayModeListener listener) {
        super(parent, new FloatingDisplayModeView(parent, listener));
    }
}
