/*
 * Divider list item built from a text resource, always of view type 1.
 */
package app.ui;

public class SingleTypeDialogItem extends DividerAdapter {

    public SingleTypeDialogItem(int textRes) {
        super(textRes);
    }

    @Override
    public int getViewType() {
        return 1;
    }

}
