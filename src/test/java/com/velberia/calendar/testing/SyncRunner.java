package com.velberia.calendar.testing;

import android.app.Application;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import com.velberia.calendar.service.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric records started services instead of running them. This hands every queued
 * SyncService start (and those the jobs queue in turn) to one running SyncService and waits until
 * its worker thread is idle, as the device would run them. Other services' starts are kept.
 */
public final class SyncRunner {
    private SyncRunner() {
    }

    /** A state the test waits for. */
    public interface Condition {
        boolean met();
    }

    /**
     * Lets the main thread run (server answers arrive there) until the condition holds; fails
     * after ten seconds.
     */
    public static void until(Condition condition) {
        // The deadline is wall-clock time, 10000 ms from now.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            // Server answers are posted to the main looper, so it is drained on each pass. The 5
            // ms sleep lets network threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more drain runs anything posted together with the state that ended the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the queued sync jobs to the end; returns how many starts were handled. */
    public static int runQueuedJobs() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        ServiceController<SyncService> controller = null;
        List<Intent> others = new ArrayList<Intent>();
        int handled = 0;
        // 200 rounds bound jobs that keep queueing one another. The loop ends earlier once no
        // start is queued.
        for (int round = 0; round < 200; round++) {
            // Draining first queues starts posted on the main looper before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                break;
            }
            // Other services' starts are set aside and re-issued after the loop, so tests can
            // still inspect them.
            if (intent.getComponent() == null
                    || !SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                others.add(intent);
                continue;
            }
            // One instance handles every start, as a running service does, so onCreate runs once.
            if (controller == null) {
                controller = Robolectric.buildService(SyncService.class, intent).create();
            }
            // startId counts up from 1 across the starts handled in this call.
            controller.get().onStartCommand(intent, 0, ++handled);
            // The worker is drained after each start, so a job finishes before the next start is
            // taken. Starts it queues are picked up in later rounds.
            HandlerThread worker = ReflectionHelpers.getField(controller.get(), "syncThread");
            shadowOf(worker.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent other : others) {
            // Re-starting puts them back in Robolectric's queue of started services.
            app.startService(other);
        }
        return handled;
    }
}
