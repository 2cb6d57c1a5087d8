/*
 * Declares an empty subclass of UrlBuilder that adds no members or behaviour.
 */
package app.ui;

public class AdsEmptyResponse extends UrlBuilder {

}
