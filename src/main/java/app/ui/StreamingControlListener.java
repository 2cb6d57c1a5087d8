package app.ui;

/**
 * Callbacks for the streaming service's login state: logged in, login failed, logged out.
 */
public interface StreamingControlListener {
    public void onLoggedIn();
    public void onLoginFailed();
    public void onLoggedOut();
}
