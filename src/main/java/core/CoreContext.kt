package core

/**
 * The UI properties of a stage (colours, sizes) by name; the stage's UI manager implements it.
 */
interface CoreContext {
    fun getIntProperty(name: String?): Int

    fun getFloatProperty(name: String?): Float
}
