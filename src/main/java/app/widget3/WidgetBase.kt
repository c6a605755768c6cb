/*
 * Abstract device base for widgets; subclasses report a preferred height.
 */
package app.widget3

import android.content.Context
import app.device.DeviceBase

abstract class WidgetBase(val context: Context) : DeviceBase() {

    abstract fun getPreferredHeight(): Int

}
