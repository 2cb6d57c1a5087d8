/*
 * Contract for accepting or rejecting a network's ad entry request and cancelling it.
 */
package app.ui;

public interface AdPoolListener {
    /**
     * Interface fields are static and final, so this is set once when the interface initializes
     * and is shared by every implementer.
     */
    public long createdAt = System.currentTimeMillis();

    boolean handleRequest(AdNetwork network, AdEntry entry);

    void cancel();
}
