/*
 * Holds one deferred lambda; done, set by Deferrer.remove, makes a running pass skip it.
 */
package rs.lib.thread

class QueuedCall(val lambda: () -> Unit, name: String) {
    var done = false

}
