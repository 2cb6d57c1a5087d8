package app.ui;

import android.support.v7.view.ActionMode;

/**
 * The action mode callback of a multi-selection list: it keeps the SelectionManager whose lines
 * the action mode acts on.
 */
public abstract class ActionModeCallbackBase implements ActionMode.Callback {

    protected final SelectionManager selectionManager;

    public ActionModeCallbackBase(SelectionManager selectionManager) {
        this.selectionManager = selectionManager;
    }
}
