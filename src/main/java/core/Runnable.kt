package core

/**
 * Code to run later, on a thread or through a ScheduledTask.
 */
abstract class Runnable : java.lang.Runnable, app.config2.Task2 {
    abstract override fun run()
}
