/*
 * Pairs a bottom-sheet item with the ViewGroup that holds it, as an immutable value set once in
 * the constructor.
 */
package app.ui;

import android.view.ViewGroup;

import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;

public class BottomSheetHolder {

    private final ViewGroup container;
    private final MXMBottomSheetItem item;

    public BottomSheetHolder(ViewGroup container, MXMBottomSheetItem item) {
        this.container = container;
        this.item = item;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public MXMBottomSheetItem getItem() {
        return item;
    }
}
