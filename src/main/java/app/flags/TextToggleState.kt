/*
 * Pairs a text with an enabled flag that isEnabled reads and writes directly.
 */
package app.flags

class TextToggleState {
    @JvmField var enabled = false
    var text = ""

    var isEnabled: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }
    
    fun ignoreFlag(on: Boolean)  {
    }
    
}
