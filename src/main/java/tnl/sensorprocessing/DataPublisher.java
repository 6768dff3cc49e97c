/*
 * Holds a list of subscribers and pushes each notified item to every one of them in order, on the
 * caller's thread, along with a wall-clock stamp. While paused, items are dropped rather than
 * queued.
 */
package tnl.sensorprocessing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each item on to its subscribers, unless notifying is paused.
 */
public class DataPublisher {
    /**
     * Copy-on-write, so subscribers can be added or removed during a notification; a loop already
     * running sees the list as it was when it began.
     */
    private final List<DataSubscriber> subscribers = new CopyOnWriteArrayList<>();
    private boolean pauseNotify = false;

    public void addSubscriber(DataSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void removeSubscriber(DataSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void clearAllSubscribers() {
        subscribers.clear();
    }

    public void pauseNotifySubscriber() {
        pauseNotify = true;
    }

    public void unpauseNotifySubscriber() {
        pauseNotify = false;
    }

    /**
     * Passes the wall-clock time as each subscriber's second timestamp.
     */
    public void notifySubscriber(long elapsedTimestamp, Object data) {
        if (pauseNotify) return;
        // The clock is read once per call, so all subscribers receive the same wall-clock value.
        long timestamp = System.currentTimeMillis();
        for (DataSubscriber subscriber : subscribers) {
            subscriber.onNewData(elapsedTimestamp, timestamp, data);
        }
    }
}
