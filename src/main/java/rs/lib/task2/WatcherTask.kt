package rs.lib.task2

/**
 * A CompositeTask made to follow tasks that others start; see setWatcher().
 */
class WatcherTask : CompositeTask()
