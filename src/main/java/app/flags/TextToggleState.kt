package app.flags

class TextToggleState {
    var enabled = false
    var text = ""
    
    /**
     * The body is empty, so calling this has no effect.
     */
    fun ignoreFlag(on: Boolean)  {
    }
    
}
