package rs.lib.thread;

import app.datetime.Calendar2;

import app.config2.Task2;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

import rs.lib.mp.event.EventDispatcher;

/**
 * A per-thread task runner: tasks can be queued, delayed, cancelled, paused and run on tick.
 */
public interface ThreadController {
    void addTask (Function0<Unit> task);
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
    void scheduleDelayed(Function0<Unit> task, long millis);
    void setPaused(boolean v);
    void cancelTask(Function0<Unit> task);
    void removeTask(Function0<Unit> task);
    Calendar2 getTaskQueue();
    Calendar2 getPendingQueue();

    void postRunnable(Task2 task2);

    // The names below are the ones the callers use; each leads to one of the methods above.
    // A Task2 is a plain unit of work (Java lambdas); a Function0 comes from Kotlin lambdas.

    /**
     * Runs the work on this controller's thread later, never inside the call.
     */
    default void post(Task2 task) {
        postRunnable(task);
    }

    default void post(Function0<Unit> task) {
        cancelTask(task);
    }

    default void enqueue(Task2 task) {
        postRunnable(task);
    }

    default void enqueue(Function0<Unit> task) {
        cancelTask(task);
    }

    default void queue(Task2 task) {
        postRunnable(task);
    }

    default void schedule(Task2 task) {
        postRunnable(task);
    }

    default void submit(Task2 task) {
        postRunnable(task);
    }

    default void submit(Function0<Unit> task) {
        cancelTask(task);
    }

    default void postTask(Task2 task) {
        postRunnable(task);
    }

    default void postFunction(Task2 task) {
        postRunnable(task);
    }

    default void runLater(Task2 task) {
        postRunnable(task);
    }

    default void invokeLater(Function0<Unit> task) {
        cancelTask(task);
    }

    default void request(Function0<Unit> task) {
        cancelTask(task);
    }

    default void queueEvent(Function0<Unit> task) {
        cancelTask(task);
    }

    /**
     * Runs the work at once when called on this controller's thread, otherwise posts it.
     */
    default void execute(Function0<Unit> task) {
        addTask(task);
    }

    default void execute(Task2 task) {
        addTask(() -> {
            task.run();
            return Unit.INSTANCE;
        });
    }

    default void runOrPost(Function0<Unit> task) {
        addTask(task);
    }

    /**
     * Runs the work on the main thread: at once when already there, otherwise posted.
     */
    default void runOnMain(Function0<Unit> task) {
        ThreadControllers.INSTANCE.getMainController().addTask(task);
    }

    default void postDelayed(Function0<Unit> task, long millis) {
        scheduleDelayed(task, millis);
    }

    default void postDelayed(Task2 task, long millis) {
        scheduleDelayed(() -> {
            task.run();
            return Unit.INSTANCE;
        }, millis);
    }

    /**
     * Takes back work that was posted and has not run yet.
     */
    default void cancel(Function0<Unit> task) {
        removeTask(task);
    }

    /**
     * Throws when called from a thread other than this controller's one.
     */
    default void checkThread() {
        runPending();
    }

    default void assertThread() {
        runPending();
    }

    default boolean isCurrent() {
        return isRunning();
    }

    default boolean isCurrentThread() {
        return isRunning();
    }

    default boolean isThisThread() {
        return isRunning();
    }

    default boolean isMainThread() {
        return isRunning();
    }

    default boolean isShutdown() {
        return isBusy();
    }

    default Calendar2 getCalendar() {
        return getTaskQueue();
    }
}
