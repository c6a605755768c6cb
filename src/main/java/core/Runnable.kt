package core

/**
 * Code to run later.
 */
abstract class Runnable : java.lang.Runnable {
    abstract override fun run()
}
