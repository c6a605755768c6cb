package rs.lib.task2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.thread.AndroidThreadController;
import rs.lib.thread.ThreadControllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CompositeTaskTest {

    private final List<String> finishes = new ArrayList<>();

    @Before
    public void setUp() {
        AndroidThreadController main = new AndroidThreadController(new Handler(Looper.getMainLooper()));
        ThreadControllers.INSTANCE.setMainController(main);
        ThreadControllers.register(main, Thread.currentThread());
    }

    private CallbackTask child(String name) {
        CallbackTask task = new CallbackTask(null);
        task.setName(name);
        task.onFinishSignal.add((Event e) -> finishes.add(name));
        return task;
    }

    @Test
    public void finishesWhenTheLastChildFinishesAndRunsSuccessiveChildrenInOrder() {
        CompositeTask composite = new CompositeTask();
        CallbackTask a = child("a");
        CallbackTask b = child("b");
        composite.add(a);
        composite.add(b, false, Task2.SUCCESSIVE);
        composite.onFinishSignal.add((Event e) -> finishes.add("composite"));

        composite.start();
        assertTrue(a.isRunning());
        assertFalse("successive child waits", b.isStarted());

        a.done();
        assertTrue(b.isRunning());
        assertTrue(composite.isRunning());

        b.done();
        assertEquals(List.of("a", "b", "composite"), finishes);
        assertTrue(composite.isSuccess());
    }

    @Test
    public void cancelCancelsRunningChildrenAndFinishesOnce() {
        CompositeTask composite = new CompositeTask();
        CallbackTask a = child("a");
        composite.add(a);
        composite.onFinishSignal.add((Event e) -> finishes.add("composite"));
        composite.start();

        composite.cancel();
        assertTrue(a.isCancelled());
        assertTrue(composite.isCancelled());
        assertTrue(composite.isFinished());
        assertFalse(composite.isSuccess());
        assertEquals(List.of("a", "composite"), finishes);
    }

    @Test
    public void childErrorCancelsTheOthersAndFinishesWithThatError() {
        CompositeTask composite = new CompositeTask();
        CallbackTask a = child("a");
        CallbackTask b = child("b");
        composite.add(a);
        composite.add(b);
        composite.start();

        RsError error = new RsError("error", "failed");
        a.errorFinish(error);
        assertTrue(b.isCancelled());
        assertTrue(composite.isFinished());
        assertSame(error, composite.getError());
        assertFalse(composite.isSuccess());
    }

    @Test
    public void ignoredChildErrorLeavesTheCompositeSuccessful() {
        CompositeTask composite = new CompositeTask();
        CallbackTask a = child("a");
        composite.add(a, true);
        composite.start();

        a.errorFinish(new RsError("error", "optional"));
        assertTrue(composite.isFinished());
        assertNull(composite.getError());
        assertTrue(composite.isSuccess());
    }

    @Test
    public void removingTheLastUnfinishedChildFinishesTheComposite() {
        CompositeTask composite = new CompositeTask();
        CallbackTask a = child("a");
        CallbackTask b = child("b");
        composite.add(a);
        composite.add(b);
        composite.start();

        a.done();
        composite.remove(b);
        assertTrue(composite.isSuccess());
    }

    @Test
    public void watcherFollowsEveryChildAddedFromAnotherThreadWhileItsOwnThreadFinishesChildren() throws Exception {
        // File tasks register with a watcher from their own threads while the watcher's thread
        // handles the finish of earlier ones.
        CompositeTask watcher = new WatcherTask();
        watcher.setWatcher(true);
        watcher.onFinishSignal.add((Event e) -> finishes.add("watcher"));
        CallbackTask first = child("first");
        first.start();
        watcher.add(first);
        List<CallbackTask> tasks = new ArrayList<>();
        for (int i = 0; i < 20000; i++) {
            CallbackTask task = new CallbackTask(null);
            task.start();
            tasks.add(task);
        }
        AtomicInteger added = new AtomicInteger();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = new Thread(() -> {
            try {
                for (CallbackTask task : tasks) {
                    watcher.add(task);
                    added.incrementAndGet();
                }
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        worker.start();
        for (int i = 0; i < tasks.size(); i++) {
            while (added.get() <= i && worker.isAlive()) Thread.yield();
            if (added.get() <= i) break;
            tasks.get(i).done();
        }
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        first.done();
        assertNull(failure.get());
        assertTrue(watcher.getTasks().isEmpty());
        assertEquals(List.of("first", "watcher"), finishes);
    }

    @Test
    public void threadSwitchTaskFinishesOnTheMainLooperWhenTheBuiltTaskEndsElsewhere() throws Exception {
        CallbackTask inner = child("inner");
        ThreadSwitchTask task = new ThreadSwitchTask(ThreadControllers.INSTANCE.getMainController(), () -> inner);
        task.start();
        assertTrue(inner.isRunning());

        Thread worker = new Thread(inner::done);
        worker.start();
        worker.join();
        assertTrue("the finish waits in the main looper", task.isRunning());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccess());
    }

    @Test
    public void executionCancelledBeforeItsCompletionRunsDropsTheCompletion() throws Exception {
        List<String> calls = new ArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        CoroutineTaskExecution execution = new CoroutineTaskExecution(new AbstractTask() {
            @Override
            protected void onComplete() {
                calls.add("complete");
            }

            @Override
            protected void onRun() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                calls.add("run");
            }
        });
        execution.start();
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        // The background run has ended once its completion waits in the main looper.
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());

        execution.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("run"), calls);
    }
}
