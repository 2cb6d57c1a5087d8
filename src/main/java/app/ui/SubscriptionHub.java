/*
 * Routes events by topic string. publish pushes an event into that topic's Subject, and every
 * observer subscribed under the topic receives it. The Subject is created on first use, whether by
 * subscribe or by publish, with the default scheduler.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

public class SubscriptionHub {

    private Map<String, Subject<Object>> subjects = new HashMap<>();
    private Map<Object, Subscription> subscriptions = new HashMap<>();

    private Subject<Object> getOrCreateSubject(String topic) {
        Subject<Object> subject = subjects.get(topic);
        if (subject == null) {
            subject =  Subject.create();
            subject.setScheduler(Subject.defaultScheduler());
            subjects.put(topic, subject);
        }

        return subject;
    }

    /**
     * The key identifies the subscription for unsubscribe; subscribing again with the same key
     * replaces the stored subscription without unsubscribing the earlier one.
     */
    public void subscribe(String topic, Object key, Observer<Object> observer) {
        final Subject<Object> subject = getOrCreateSubject(topic);
        final Subscription subscription = subject.subscribe(observer);
        subscriptions.put(key, subscription);
    }

    /**
     * An unknown key does nothing.
     */
    public void unsubscribe(Object key) {
        final Subscription subscription = subscriptions.remove(key);
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    public void publish(String topic, Object event) {
        final Subject<Object> subject = getOrCreateSubject(topic);
        subject.onNext(event);
    }
}
