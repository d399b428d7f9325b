/*
 * A first-in, first-out queue of strings on an ArrayDeque. It records when a message was last
 * added, last polled and last found empty, so callers can measure idle and timeout intervals. All
 * three times start at construction and are reset together by clear and resetTimestamps.
 */
package app.quiz;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.logging.Logger;

public class MessageQueue {

    private static final Logger logger = Logger.getAnonymousLogger();

    private Queue messages;
    private long lastAddedTime;
    private long lastPolledTime;
    private long lastEmptyTime;

    public MessageQueue() {
        messages = new ArrayDeque();
        lastEmptyTime = lastPolledTime = lastAddedTime = System.currentTimeMillis();
    }

    public boolean enqueue(String message) {
        // Only a successful offer moves lastAddedTime.
        boolean ok = messages.offer(message);
        if (ok)
            lastAddedTime = System.currentTimeMillis();
        else
            logger.warning("MessageQueue failed to add message " + message);
        return ok;
    }

    public void clear() {
        messages.clear();
        resetTimestamps();
    }

    public long getLastAddedTime() {
        return lastAddedTime;
    }

    public long getLastEmptyTime() { return lastEmptyTime; }

    public long getLastPolledTime() {
        return lastPolledTime;
    }

    public boolean checkEmpty() {
        boolean empty = messages.isEmpty();
        // Checking has a side effect: finding the queue empty records the current time, while a
        // non-empty check leaves lastEmptyTime unchanged.
        if ( empty) lastEmptyTime = System.currentTimeMillis();
        return empty;
    }

    public String poll() {
        String message = (String) messages.poll();
        // An empty poll returns null and leaves lastPolledTime as it was.
        if ( message != null) lastPolledTime = System.currentTimeMillis();
        return message;
    }

    public void resetTimestamps() {
        lastAddedTime = lastPolledTime = lastEmptyTime = System.currentTimeMillis();
    }
}
