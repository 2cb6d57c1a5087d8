package app.ui;

/**
 * Details of an ad in an ad report.
 */
public class AdDetails {
}
