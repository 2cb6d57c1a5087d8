package app.ui;

/**
 * A loaded content ad handed to the content ad listener.
 */
public class ContentAdInfo {
}
