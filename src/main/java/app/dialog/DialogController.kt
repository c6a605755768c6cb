package app.dialog

import app.main.AppBase

/**
 * Dialogs of one app instance (the main screen or a wallpaper/daydream host); created on demand
 * by AppBase.getDialogController().
 */
class DialogController(val app: AppBase)
