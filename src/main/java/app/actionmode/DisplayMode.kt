/*
 * Wraps an int code in an immutable object that only the FACTORY companion can create. Each
 * factory call returns a new instance, and equals is not overridden, so two modes never compare
 * equal and callers must test a mode through its predicates.
 */
package app.actionmode

class DisplayMode private constructor(private val myValue: Int) {
    // 0 = normal, 1 = compact, 2 = expanded
    fun isExpanded(): Boolean {
        return myValue == 2
    }

    fun isCompact(): Boolean {
        return myValue == 1
    }

    // 3 = content loading, 4 = content failed, 5 = content shown (the organizer's showcase state)
    val isLoading: Boolean
        get() = myValue == 3

    val isError: Boolean
        get() = myValue == 4

    val isContent: Boolean
        get() = myValue == 5

    companion object FACTORY {
        fun expanded(): DisplayMode {
            return DisplayMode(2)
        }

        /**
         * Normal has no predicate of its own; it is the mode for which every predicate returns
         * false.
         */
        fun normal(): DisplayMode {
            return DisplayMode(0)
        }

        fun compact(): DisplayMode {
            return DisplayMode(1)
        }

        fun loading(): DisplayMode {
            return DisplayMode(3)
        }

        fun error(): DisplayMode {
            return DisplayMode(4)
        }

        fun content(): DisplayMode {
            return DisplayMode(5)
        }
    }
}
