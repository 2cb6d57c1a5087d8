package app.ui;

/**
 * Response of the ads and events endpoints; CONTENT_TYPE is the type of the bodies posted to them.
 */
public class BaseAdsResponse extends BaseResponse {
    public static final String CONTENT_TYPE = "application/json";
}
