package app.ui;

/**
 * The video loader the ad components hold (AdComponents.loader).
 */
public interface VideoManager {
}
