/*
 * Process-wide event bus. Receivers add a weak reference to themselves when constructed. publish()
 * either delivers at once, when it is already on the main thread, or posts the delivery there
 * through a Handler. Delivery walks every live receiver and uses reflection on its class chain to
 * find methods whose @Subscribe event matches, then invokes each one with the published arguments.
 * Cleared references are removed in both unregister and dispatch.
 */
package com.draviza.sdk.event;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 事件总线：publish 在主线程调用所有接收器中 @Subscribe(event) 相同的方法。
 * 接收器只被弱引用，未 detach 的接收器随持有者一起回收
 */
public class EventPublisher {

    /**
     * CopyOnWriteArrayList lets unregister and dispatch remove entries while they iterate a
     * snapshot, with no ConcurrentModificationException.
     */
    private final List<WeakReference<BaseReceiver>> receivers = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventPublisher() {
    }

    private static class InstanceHolder {
        static final EventPublisher instance = new EventPublisher();
    }

    public static EventPublisher instance() {
        return InstanceHolder.instance;
    }

    void register(BaseReceiver receiver) {
        receivers.add(new WeakReference<>(receiver));
    }

    void unregister(BaseReceiver receiver) {
        for (WeakReference<BaseReceiver> ref : receivers) {
            if (ref.get() == null || ref.get() == receiver) {
                receivers.remove(ref);
            }
        }
    }

    public void publish(final int event, final Object... args) {
        // On the main thread, subscribers have all run by the time publish returns. From any other
        // thread they run later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(event, args);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(event, args);
                }
            });
        }
    }

    private void dispatch(int event, Object[] args) {
        for (WeakReference<BaseReceiver> ref : receivers) {
            BaseReceiver receiver = ref.get();
            if (receiver == null) {
                receivers.remove(ref);
                continue;
            }
            // The walk stops at BaseReceiver, so only methods declared in subclasses are scanned,
            // private ones included.
            for (Class<?> c = receiver.getClass(); c != BaseReceiver.class; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    Subscribe subscribe = method.getAnnotation(Subscribe.class);
                    if (subscribe == null || subscribe.event() != event) {
                        continue;
                    }
                    // For example, publish(5, a, b) passes only a to a one-parameter method, and
                    // a, b, null to a three-parameter one. Any exception from invoke is printed,
                    // and delivery moves on to the next method.
                    try {
                        method.setAccessible(true);
                        // 参数个数不同时按方法的参数个数截取或补 null
                        method.invoke(receiver, Arrays.copyOf(args, method.getParameterTypes().length));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
