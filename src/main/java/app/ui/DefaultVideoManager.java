package app.ui;

/**
 * The default video loader of the ad components, wired by AdComponents.create.
 */
public class DefaultVideoManager implements VideoManager {

    private final DefaultRequestAgent requestAgent;

    public DefaultVideoManager(DefaultRequestAgent requestAgent) {
        this.requestAgent = requestAgent;
    }
}
