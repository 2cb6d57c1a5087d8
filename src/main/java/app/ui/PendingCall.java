package app.ui;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * A call on the Moat proxy that waits until its target is loaded. The arguments are held weakly.
 */
class PendingCall {
    final Method method;
    final WeakReference[] args;

    PendingCall(MoatProxyHandler handler, Method method, Object[] args) {
        this.method = method;
        int count = args != null ? args.length : 0;
        this.args = new WeakReference[count];
        for (int i = 0; i < count; i++) {
            this.args[i] = new WeakReference<Object>(args[i]);
        }
    }
}
