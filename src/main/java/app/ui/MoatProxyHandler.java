/*
 * Creates dynamic proxies for a bridge interface and forwards their calls to a target that a
 * Loader provides lazily, depending on the Controller's switch state. While the switch is OFF,
 * calls are recorded as PendingCall entries in two bounded queues and answered with a fallback
 * value. When the switch turns ON, through the TimedListener registered in the constructor or
 * through the next call, replayCalls loads the target once and invokes the recorded calls in
 * order. If loading gives no target, the queues are cleared and later interface calls get the
 * fallback value.
 */
package app.ui;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;

class MoatProxyHandler<T> implements InvocationHandler {
    static final Object[] EMPTY_ARGS = new Object[0];
    private T target;
    /**
     * Set once the loader has been tried, whether or not it produced a target; TimedListener takes
     * its expiry from this flag.
     */
    boolean initialized;
    private final Controller controller;
    private final Loader<T> loader;
    private final BridgeSpec<T> typeSpec;
    private final LinkedList pending;
    private final LinkedList deferred;

    MoatProxyHandler(Controller controller2, Loader<T> loader2, BridgeSpec<T> typeSpec2) {
        NoOpPreconditions.checkNotNull(controller2);
        NoOpPreconditions.checkNotNull(loader2);
        NoOpPreconditions.checkNotNull(typeSpec2);
        this.controller = controller2;
        this.loader = loader2;
        this.typeSpec = typeSpec2;
        controller2.addListener(new TimedListener(this));
        this.pending = new LinkedList();
        this.deferred = new LinkedList();
    }

    static <T> T create(Controller controller2, Loader<T> loader2, BridgeSpec<T> typeSpec2) {
        Class<T> clazz = typeSpec2.getTargetClass();
        ClassLoader loader3 = clazz.getClassLoader();
        return (T) Proxy.newProxyInstance(loader3, new Class[]{clazz}, new MoatProxyHandler(controller2, loader2, typeSpec2));
    }

    private void clearQueues() {
        this.pending.clear();
        this.deferred.clear();
    }

    /**
     * The loader is tried only once: an exception or a null result leaves target null but still
     * sets initialized. Arguments are rebuilt from weak references, so a collected argument
     * arrives as null. A replayed call that throws is skipped and the rest still run.
     */
    final void replayCalls() {
        if (!this.initialized) {
            try {
                this.target = this.loader.load().resolve(null);
            } catch (Exception e) {
            }
            this.initialized = true;
        }
        if (this.target != null) {
            List<LinkedList> queues = new LinkedList<>();
            queues.add(this.pending);
            queues.add(this.deferred);

            for (LinkedList queue : queues) {
                for (PendingCall pendingCall : (LinkedList<PendingCall>) queue) {
                    try {
                        Object[] args = new Object[pendingCall.args.length];
                        int i = 0;
                        for (WeakReference ref : pendingCall.args) {
                            args[i++] = ref.get();
                        }
                        pendingCall.method.invoke(this.target, args);
                    } catch (Exception e2) {
                    }
                }
                queue.clear();
            }
        }
    }

    /**
     * Example: with 5 pending and 10 deferred calls, the 16th call evicts the oldest deferred one.
     * The first five calls are therefore kept, along with the newest ten after them.
     */
    private void queueCall(Method method, Object[] args) {
        if (this.pending.size() < 5) {
            this.pending.add(new PendingCall(this, method, args));
        } else if (this.deferred.size() < 10) {
            this.deferred.add(new PendingCall(this, method, args));
        } else {
            this.deferred.removeFirst();
            this.deferred.add(new PendingCall(this, method, args));
        }
    }

    private Object dispatch(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        if (Object.class.equals(method.getDeclaringClass())) {
            String name = method.getName();
            Class<T> clazz = this.typeSpec.getTargetClass();
            if ("getClass".equals(name)) {
                return clazz;
            }
            if ("toString".equals(name)) {
                return String.valueOf(method.invoke(this, args)).replace(MoatProxyHandler.class.getName(), clazz.getName());
            }
            return method.invoke(this, args);
        }
        // Target failed to load: drop queued calls for good
        if (this.initialized && this.target == null) {
            clearQueues();
            return fallbackValue(method);
        }
        // When the switch is ON, recorded calls are replayed before the current call, so the
        // target sees the calls in their original order.
        if (this.controller.getState() == SwitchState.ON) {
            replayCalls();
            if (this.target != null) {
                return method.invoke(this.target, args);
            }
        }
        // With the switch OFF, calls are recorded even if a target is already loaded. With the
        // switch ON, a call that still finds no target is not recorded.
        if (this.controller.getState() == SwitchState.OFF && (!this.initialized || this.target != null)) {
            queueCall(method, args);
        }
        return fallbackValue(method);
    }

    /**
     * Boolean methods fall back to true. Other primitive methods fall back to zero, and all other
     * methods fall back to null.
     */
    private Object fallbackValue(Method method) {
        Object obj = null;
        try {
            Class<?> type = method.getReturnType();
            if (boolean.class.equals(type)) {
                obj = true;
            } else if (int.class.equals(type)) {
                obj = 0;
            } else if (long.class.equals(type)) {
                obj = 0L;
            } else if (double.class.equals(type)) {
                obj = 0d;
            } else if (float.class.equals(type)) {
                obj = 0f;
            } else if (short.class.equals(type)) {
                obj = (short) 0;
            } else if (byte.class.equals(type)) {
                obj = (byte) 0;
            } else if (char.class.equals(type)) {
                obj = (char) 0;
            }
        } catch (Exception e) {
            AppLogger.debug(e);
        }
        return obj;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            if ("equals".equals(method.getName()) && Object.class.equals(method.getDeclaringClass())) {
                return proxy == args[0];
            }
            return dispatch(method, args);
        } catch (Exception e) {
            AppLogger.debug(e);
            return fallbackValue(method);
        }
    }
}
