package app.ui;

/**
 * A loaded custom-template ad, known by its template id.
 */
public interface TemplateAd {
    String getTemplateId();
}
