/*
 * Declares a final, empty subclass of BaseAdsResponse, so it cannot be extended further.
 */
package app.ui;

public final class AdsFinalResponse extends BaseAdsResponse {

}
