/*
 * Keeps alarms and alarm instances as JSON objects inside the "alarmClock" node of the app
 * options, keyed by decimal ids taken from a separate counter for each kind. Every public method
 * wraps its work in an AlarmTask and passes it to runAndWait, which runs it on the thread
 * controller's thread and blocks the caller until it finishes, so option reads and writes happen
 * on that one thread. Tasks call getAlarmClockNode, which is itself a task. Inside a running task
 * isReady is true, so that nested call runs inline instead of posting and waiting. Each write
 * marks the writable options invalid.
 */
package app.settings2;

import android.os.ConditionVariable;

import core.AppContext;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.repository.Options;

public class AlarmStore {

    /**
     * Reads the next id, which is 1 when the counter is absent, stores item under that id in
     * "alarms", and advances the counter. On an empty store the first alarm gets key "1" and
     * nextAlarmId becomes 2. Reading and incrementing happen inside one task on the controller
     * thread, so two callers cannot receive the same id.
     */
    public static long addAlarm(JSONObject item) {
        AlarmTask<Long> task = new AlarmTask<Long>() {
            @Override
            public void run() {
                long id = JsonUtil.getLongOr(getAlarmClockNode(true), "nextAlarmId", 1L);
                JsonUtil.putObject(JsonUtil.getObjectOrCreate(getAlarmClockNode(true), "alarms", true), Long.toString(id), item);
                JsonUtil.putLong(getAlarmClockNode(true), "nextAlarmId", id + 1);

                Options.getWrite().invalidate();

                result = id;
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * Uses the same id scheme as addAlarm but with its own counter, so an alarm and an instance
     * can share a number. The node is fetched once and reused for all three steps.
     */
    public static long addAlarmInstance(JSONObject instance) {
        AlarmTask<Long> task = new AlarmTask<Long>() {
            @Override
            public void run() {
                JSONObject node = getAlarmClockNode(true);

                long id = JsonUtil.getLongOr(node, "nextAlarmInstanceId", 1L);
                JsonUtil.putObject(JsonUtil.getObjectOrCreate(node, "alarm_instances", true), Long.toString(id), instance);
                JsonUtil.putLong(node, "nextAlarmInstanceId", id + 1);

                Options.getWrite().invalidate();

                result = id;
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * Deletes the "alarms" entry keyed by the decimal id. The returned 1 is constant and does not
     * depend on whether an entry existed.
     */
    public static int removeAlarm(long id) {
        runAndWait(new AlarmTask() {
            @Override
            public void run() {
                JsonUtil.remove2(JsonUtil.getObjectOrCreate(getAlarmClockNode(true),"alarms",true), Long.toString(id));

                Options.getWrite().invalidate();
            }
        });

        return 1;
    }

    public static int removeAlarmInstance(long id) {
        runAndWait(new AlarmTask() {
            @Override
            public void run() {
                JsonUtil.remove2(JsonUtil.getObjectOrCreate(getAlarmClockNode(true),"alarm_instances",true), Long.toString(id));

                Options.getWrite().invalidate();
            }
        });

        return 1;
    }

    // Runs the task directly when already on the owning thread, otherwise posts it there and blocks until done
    private static void runAndWait(AlarmTask task) {
        if (isReady()) {
            task.run();
        }
        else {
            // A new ConditionVariable starts closed, so block() waits until runAndOpen opens it
            // after the task has run. The task's result is read only after that point.
            ConditionVariable conditionVariable = new ConditionVariable();
            AppContext.getInstance().getThreadController().post(()->runAndOpen(task, conditionVariable));
            conditionVariable.block();
        }
    }

    /**
     * Reads through the read-only options and looks the alarm up by the "alarms/<id>" path. The
     * cast requires the stored value to be a JSONObject.
     */
    public static JSONObject getAlarm(long id) {
        AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
            @Override
            public void run() {
                log("getAlarm: task started ...");

                JSONObject node = getAlarmClockNode(false);
                result = (JSONObject) JsonUtil.getValue(node, "alarms/" + Long.toString(id));

                log("getAlarm: task finished");
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    public static JSONObject getAlarmInstance(long id) {
        AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
            @Override
            public void run() {
                log("getAlarmInstance: task started ...");

                JSONObject node = getAlarmClockNode(false);
                result = (JSONObject) JsonUtil.getValue(node, "alarm_instances/" + Long.toString(id));

                log("getAlarmInstance: task finished");
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * The write flag picks writable or read-only options and is also passed to getValues. Only
     * when write is true are the options marked invalid.
     */
    public static JSONArray getAlarmInstances(boolean write) {
        AlarmTask<JSONArray> task = new AlarmTask<JSONArray>() {
            @Override
            public void run() {
                JSONObject node = getAlarmClockNode(write);
                result = JsonUtil.getValues(node, "alarm_instances", write);

                if (write) {
                    Options.getWrite().invalidate();
                }
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    public static JSONArray getAlarms(boolean write) {
        AlarmTask<JSONArray> task = new AlarmTask<JSONArray>() {
            @Override
            public void run() {
                JSONObject node = getAlarmClockNode(write);
                result = JsonUtil.getValues(node, "alarms", write);

                if (write) {
                    Options.getWrite().invalidate();
                }
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * Reads the counter without advancing it, so the value is the id the next addAlarm would
     * assign, or 1 on an empty store. It asks for the writable node.
     */
    public static long getNextAlarmId() {
        AlarmTask<Long> task = new AlarmTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLongOr(getAlarmClockNode(true), "nextAlarmId", 1L);
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    public static long getNextAlarmInstanceId() {
        AlarmTask<Long> task = new AlarmTask<Long>() {
            @Override
            public void run() {
                result = JsonUtil.getLongOr(getAlarmClockNode(true), "nextAlarmInstanceId", 1L);
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * Looks up "alarmClock" in the options chosen by write, and lets getObjectOrCreate create the
     * node only on the write path. With write true it also marks the options invalid, so every
     * writer above invalidates once for each node fetch.
     */
    private static JSONObject getAlarmClockNode(boolean write) {
        AlarmTask<JSONObject> task = new AlarmTask<JSONObject>() {
            @Override
            public void run() {
                log("getNode: task started ...");

                JSONObject o = Options.geti(write).getJson();

                result = JsonUtil.getObjectOrCreate(o, "alarmClock", write);

                if (write) {
                    Options.getWrite().invalidate();
                }

                log("getNode: task finished");
            }
        };

        runAndWait(task);

        return task.getResult();
    }

    /**
     * True when the current thread is the thread controller's own thread, the thread every
     * AlarmTask must run on.
     */
    private static boolean isReady() {
        return AppContext.getInstance().getThreadController().isThisThread();
    }

    /**
     * Runs the task on the controller thread, then releases the caller blocked in runAndWait. It
     * returns kotlin.Unit so it can serve as the body of the lambda passed to post.
     */
    private static kotlin.Unit runAndOpen(AlarmTask task, ConditionVariable conditionVariable) {
        task.run();
        conditionVariable.open();
        return null;
    }

    /**
     * The body is empty, so the log calls inside the tasks have no effect.
     */
    private static void log(String message) {
    }

    /**
     * Stores alarm under the decimal id without touching nextAlarmId. The returned 1 is constant.
     */
    public static int updateAlarm(long id, JSONObject alarm) {
        runAndWait(new AlarmTask<JSONObject>() {
            @Override
            public void run() {
                JsonUtil.putObject(JsonUtil.getObjectOrCreate(getAlarmClockNode(true),"alarms",true), Long.toString(id), alarm);
                Options.getWrite().invalidate();
            }
        });

        return 1;
    }

    public static int updateAlarmInstance(long id, JSONObject instance) {
        runAndWait(new AlarmTask() {
            @Override
            public void run() {
                JsonUtil.putObject(JsonUtil.getObjectOrCreate(getAlarmClockNode(true),"alarm_instances",true), Long.toString(id), instance);
                Options.getWrite().invalidate();
            }
        });

        return 1;
    }

    /**
     * A Runnable that carries a value out of run(). Subclasses assign result, and the caller of
     * runAndWait reads it through getResult once the task has finished. result stays null for
     * tasks that never set it.
     */
    private static abstract class AlarmTask<T> implements Runnable {
        protected T result;

        public T getResult() {
            return result;
        }
    }
}
