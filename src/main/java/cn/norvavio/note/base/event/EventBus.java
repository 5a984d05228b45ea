/*
 * Process-wide singleton that keeps a list of observers and a Handler on the main looper. The
 * EventObserver constructor registers each observer here. send picks the observers whose
 * getEventType matches and calls them on the caller's thread. post, postDelayed and
 * removeCallbacks queue or drop tasks on the main thread.
 */
package cn.norvavio.note.base.event;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends note events to their observers and runs tasks on the main thread.
 */
public class EventBus {
    private static EventBus instance;

    /**
     * Bound to the main looper, so posted tasks run on the main thread whichever thread posts
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventObserver> observers = new ArrayList<EventObserver>();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void removeCallbacks(Runnable task) {
        handler.removeCallbacks(task);
    }

    synchronized void register(EventObserver observer) {
        // An observer already present (by equals) is skipped, so it is told only once per send.
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public synchronized void unregister(EventObserver observer) {
        observers.remove(observer);
    }

    /** Tells every observer of the type; observers may unregister while being told. */
    public void send(EventType type) {
        // Matches are copied under the lock and called outside it, so an observer may unregister
        // or register during onEvent; one registered then waits for the next send.
        List<EventObserver> targets = new ArrayList<EventObserver>();
        synchronized (this) {
            for (EventObserver observer : observers) {
                if (observer.getEventType() == type) {
                    targets.add(observer);
                }
            }
        }
        for (EventObserver observer : targets) {
            // Both arrays are always empty.
            observer.onEvent(new Object[0], new Object[0]);
        }
    }
}
