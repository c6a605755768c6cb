package core

import app.config2.Task2

/**
 * Code posted to a thread controller.
 */
abstract class RunnableTask : java.lang.Runnable, Task2 {
    abstract override fun run()
}
