package app.ui;

/**
 * The outcome of one ad load: whether it has finished and the loaded ad.
 */
public class AdResponse {
    public boolean finished;
    public Object data;
}
