package app.gdpr

import android.app.AlertDialog
import app.backstack.MainFragment
import app.config2.Log2
import app.i18n.Localization
import core.AppContext
import rs.lib.mp.event.Signal
import rs.lib.task2.Task2

/**
 * The user's consent to personalised ads in GDPR regions. The answer is kept in the app's
 * preferences; until it is given, the consent dialog is needed.
 */
class GdprConsent {
    private var state = STATE_UNKNOWN
    private var dialog: AlertDialog? = null

    /**
     * Dispatched with true (consent) or false when the user answers.
     */
    @JvmField
    val onAnswer = Signal<Boolean>()

    fun init() {
        state = AppContext.getInstance().preferences.getInt(PREF_KEY, STATE_UNKNOWN)
    }

    fun isNeeded(): Boolean = state == STATE_UNKNOWN

    fun isGranted(): Boolean = state == STATE_GRANTED

    /**
     * Finishes when the consent state is known (it is read locally, so at once).
     */
    fun createTask(): Task2 {
        return object : Task2() {
            override fun doStart() {
                init()
                done()
            }
        }
    }

    /**
     * Asks the user; the answer is stored and dispatched through onAnswer.
     */
    fun show(host: MainFragment) {
        val activity = host.activity ?: return
        if (dialog != null) return
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(Localization.translate("We use your data to show personalised ads. Do you agree?"))
        builder.setPositiveButton(Localization.translate("Yes")) { _, _ -> answer(true) }
        builder.setNegativeButton(Localization.translate("No")) { _, _ -> answer(false) }
        builder.setOnDismissListener { dialog = null }
        builder.setCancelable(false)
        dialog = builder.show()
    }

    private fun answer(granted: Boolean) {
        Log2.log("GdprConsent.answer(), granted=$granted")
        state = if (granted) STATE_GRANTED else STATE_DENIED
        AppContext.getInstance().preferences.edit().putInt(PREF_KEY, state).apply()
        onAnswer.dispatch(granted)
    }

    fun dispose() {
        dialog?.dismiss()
        dialog = null
        onAnswer.removeAll()
    }

    companion object {
        private const val PREF_KEY = "gdpr_consent"
        private const val STATE_UNKNOWN = -1
        private const val STATE_DENIED = 0
        private const val STATE_GRANTED = 1
    }
}
