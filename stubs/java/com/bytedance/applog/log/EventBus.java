// Stand-in for the analytics SDK, written from the devtools library's callers: the SDK's in-process
// event bus. Subscribers listen by event name; the SDK posts on its worker thread, in order.
package com.bytedance.applog.log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class EventBus {

    public interface Subscription {
        void sub(Object value);
    }

    public static final AtomicReference<EventBus> global = new AtomicReference<>(new EventBus());

    private final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<>();

    public void listen(String name, Subscription subscription) {
        subscriptions.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>()).add(subscription);
    }

    /** Delivers value to every subscriber of name; one failing subscriber does not stop the others. */
    public void post(String name, Object value) {
        List<Subscription> list = subscriptions.get(name);
        if (list == null) {
            return;
        }
        for (Subscription subscription : list) {
            try {
                subscription.sub(value);
            } catch (Throwable t) {
                LoggerImpl.global().error(java.util.Collections.singletonList("EventBus"),
                        "Subscriber of " + name + " failed", t);
            }
        }
    }
}
