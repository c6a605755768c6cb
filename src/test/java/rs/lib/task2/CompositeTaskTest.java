package rs.lib.task2;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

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
}
