package rs.lib.thread;

import app.datetime.Calendar2;

import app.config2.Task2;

import app.lang.Unit;

import app.config2.Action;

import rs.lib.mp.event.EventDispatcher;

/**
 * A per-thread task runner: tasks can be queued, delayed, cancelled, paused and run on tick.
 */
public interface ThreadController {
    void addTask (Action<Unit> task);
    EventDispatcher<?> getEventDispatcher ();
    Deferrer getScheduler();

    void dispose();

    /**
     * Runs the tasks that have been queued as pending.
     */
    void runPending();
    boolean isRunning ();
    boolean isBusy();

    void tick ();
    void scheduleDelayed(Action<Unit> task, long millis);
    void setPaused(boolean v);
    void cancelTask(Action<Unit> task);
    void removeTask(Action<Unit> task);
    Calendar2 getTaskQueue();
    Calendar2 getPendingQueue();

    void postRunnable(Task2 task2);
}
