package app.ui;

/**
 * Reply of an API call whose body the app does not read (posts and deletes): only the header's
 * status code matters.
 */
public class PlainResponse extends BaseResponse {

    public PlainResponse() {
        super();
    }
}
