package app.ui;

/**
 * Reply of the API status script (CoreApiClient.fetchStatus): its header's status code tells
 * whether the service is up, in maintenance or unavailable.
 */
public class StatusResponse extends BaseResponse {

    public StatusResponse() {
        super();
    }
}
