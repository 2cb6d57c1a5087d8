package app.ui;

/**
 * Holds the network of an ad and the arguments used to request it.
 */
public class AdEntry {

    // the time at which this entry will expire
    public long expiresAt;

    // list of the arguments used to request the ad
    private Object[] args;

    // network which the ad belongs to
    private AdNetwork network;

    /**
     * args is the varargs array itself. With no extra arguments it is empty.
     */
    public AdEntry(AdNetwork network, Object... args) {
        this.args = args;
        this.network = network;
        // each entry expires 30 minutes after creation
        this.expiresAt = System.currentTimeMillis() + 1800000L;
    }

    public Object[] getArgs() {
        return args;
    }

    public AdNetwork getNetwork() {
        return network;
    }
}
