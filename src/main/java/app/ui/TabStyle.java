package app.ui;

import android.graphics.Bitmap;

/**
 * How a custom tab looks (CustomTabsHelper): toolbar colour, title, share item, close icon and the
 * enter and exit animations. Unset values (null) keep the browser's own; TabConfigProvider has none.
 */
public class TabStyle {
    private Integer toolbarColor;
    private Boolean showTitle;
    private boolean shareMenuEnabled;
    private Bitmap closeButtonIcon;
    private Integer startEnterAnimation;
    private Integer startExitAnimation;
    private Integer exitEnterAnimation;
    private Integer exitExitAnimation;

    public Integer getToolbarColor() {
        return toolbarColor;
    }

    public Boolean getShowTitle() {
        return showTitle;
    }

    public boolean isShareMenuEnabled() {
        return shareMenuEnabled;
    }

    public Bitmap getCloseButtonIcon() {
        return closeButtonIcon;
    }

    public Integer getStartEnterAnimation() {
        return startEnterAnimation;
    }

    public Integer getStartExitAnimation() {
        return startExitAnimation;
    }

    public Integer getExitEnterAnimation() {
        return exitEnterAnimation;
    }

    public Integer getExitExitAnimation() {
        return exitExitAnimation;
    }
}
