package app.ui;

import android.graphics.Bitmap;

/**
 * How a custom tab looks (CustomTabsHelper): toolbar colour, title, share item, close icon and the
 * enter and exit animations. Unset values (null) keep the browser's own.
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

    public TabStyle setToolbarColor(Integer toolbarColor) {
        this.toolbarColor = toolbarColor;
        return this;
    }

    public Boolean getShowTitle() {
        return showTitle;
    }

    public TabStyle setShowTitle(Boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public boolean isShareMenuEnabled() {
        return shareMenuEnabled;
    }

    public TabStyle setShareMenuEnabled(boolean shareMenuEnabled) {
        this.shareMenuEnabled = shareMenuEnabled;
        return this;
    }

    public Bitmap getCloseButtonIcon() {
        return closeButtonIcon;
    }

    public TabStyle setCloseButtonIcon(Bitmap closeButtonIcon) {
        this.closeButtonIcon = closeButtonIcon;
        return this;
    }

    public Integer getStartEnterAnimation() {
        return startEnterAnimation;
    }

    public Integer getStartExitAnimation() {
        return startExitAnimation;
    }

    public TabStyle setStartAnimations(Integer enter, Integer exit) {
        this.startEnterAnimation = enter;
        this.startExitAnimation = exit;
        return this;
    }

    public Integer getExitEnterAnimation() {
        return exitEnterAnimation;
    }

    public Integer getExitExitAnimation() {
        return exitExitAnimation;
    }

    public TabStyle setExitAnimations(Integer enter, Integer exit) {
        this.exitEnterAnimation = enter;
        this.exitExitAnimation = exit;
        return this;
    }
}
