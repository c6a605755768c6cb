package app.dialog

import android.app.Dialog
import app.main.AppBase

/**
 * Dialogs of one app instance (the main screen or a wallpaper/daydream host); created on demand
 * by AppBase.getDialogController().
 */
class DialogController(val app: AppBase) {
    /**
     * The dialog open over the screen, null when none; whoever opens one sets it.
     */
    var openDialog: Dialog? = null
}
