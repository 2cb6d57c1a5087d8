/*
 * Listener that each MoatProxyHandler registers. When the switch turns ON, it replays that
 * handler's queued calls. It counts as expired once the handler has tried to load its target, so
 * pruning then drops it.
 */
package app.ui;

class TimedListener implements StateListener {
    final MoatProxyHandler owner;
    private long createdAt;

    TimedListener(MoatProxyHandler handler) {
        this.owner = handler;
        this.createdAt = System.currentTimeMillis();
    }

    @Override
    public void onOff() {
        // Feature disabled - do nothing
    }

    @Override
    public long getTimestamp() {
        return this.createdAt;
    }

    @Override
    public boolean isExpired() {
        return this.owner.initialized;
    }

    @Override
    public void onOn() {
        // Feature enabled - process pending calls
        this.owner.replayCalls();
    }
}
