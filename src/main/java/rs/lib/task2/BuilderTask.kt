package rs.lib.task2

import rs.lib.thread.ThreadController

/**
 * A ThreadSwitchTask under the name its callers use: the task is built, when this one starts, on
 * the given thread controller and runs there.
 */
open class BuilderTask(threadController: ThreadController?, builder: TaskBuilder) : ThreadSwitchTask(threadController, builder)
