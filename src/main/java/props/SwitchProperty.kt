package props

/** An on/off property of a landscape shown as a switch on its card. */
open class SwitchProperty(val id: String, val label: String, private var checked: Boolean = false) {
    fun isChecked(): Boolean = checked

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    override fun toString(): String = "SwitchProperty(id=$id, checked=$checked)"
}
