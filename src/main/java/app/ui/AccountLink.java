package app.ui;

/**
 * Outcome of a Google Now account-link request (GoogleNowUtils.requestAuthCode): whether a code was
 * obtained, the token Google gave (or the reason none was), the name of a link already made with
 * the same code (to be revoked first), and the auth code to hand to the server.
 */
public class AccountLink {
    private final boolean enabled;
    private final String token;
    private final String name;
    private final String url;

    public AccountLink(boolean enabled, String token, String name, String url) {
        this.enabled = enabled;
        this.token = token;
        this.name = name;
        this.url = url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getToken() {
        return token;
    }

    public boolean hasName() {
        return name != null && name.length() > 0;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    public String getUrl() {
        return url;
    }
}
