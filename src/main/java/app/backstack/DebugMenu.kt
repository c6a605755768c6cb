/*
 * Builds and shows a developer menu dialog over the AppBase activity. show2 creates the dialog
 * once and reuses it, and createMenuDialog picks the items from DebugFlags and BuildFlags.
 * MenuItemClickListener dispatches on the clicked item's id string, running some actions on the
 * click and posting others to app.threadController as function objects. The server entry opens a
 * text dialog whose value is stored in DebugSettings and applied to ServerConfig.
 */
package app.backstack

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.alarms.DeviceUtils
import core.AppContext
import app.base.BuildFlags
import app.config2.Log2
import app.config2.DebugFlags
import app.core.HostController
import app.notification.rain.rainNotificationController
import app.valrefen.valreFenNotificationController
import app.device.DeviceInfo
import app.i18n.Localization
import app.io.StreamUtils
import app.main.AppBase
import app.settings2.DebugSettings
import landscape.url.LandscapeUrls
import rs.lib.mp.pixi.DisplayObjectUtils
import server.ServerConfig
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.android.SimpleMenuAdapter
import yo.lib.model.repository.Options
import yo.tv.TvFragment
import java.io.File

class DebugMenu(private val app: AppBase) {
    /**
     * Created lazily by show2 and kept, so the item list is fixed when the menu is first shown;
     * later flag changes don't alter it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Deletes the landscape base directory, then the appdata folders under both the files dir and
     * the cache dir. Only the first deletion's result is logged.
     */
    private fun cleanLandscapeCache2() {
        val context = AppContext.Instance.get().context
        val landscapesBaseDir = File(LandscapeUrls.landscapeBasePath)
        val result = StreamUtils.deleteDirectory(landscapesBaseDir)
        Log2.log("cleanLandscapeCache(), after deleteDirectory(), dir=" + landscapesBaseDir + ", result=" + result)
        val dir = File(context.filesDir, "appdata")
        StreamUtils.deleteDirectory(dir)
        StreamUtils.deleteDirectory(File(DeviceUtils.getCacheDirectory(context), "appdata"))
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    private fun createMenuDialog(): AlertDialog {
        val themedContext = app.activity
        // Inflated without a parent; the dialog supplies the container through setView.
        val view = (themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.simple_list_layout, null)
        // Items show in this order; the server item is inserted at index 0 so it comes first, and
        // extended items are appended at the end.
        val buildMenuItems = ArrayList(listOf(
            SimpleMenuAdapter.Item("Test 2", "test2"),
            SimpleMenuAdapter.Item("Dump Sprite Tree", "dumpSpriteTree"),
            SimpleMenuAdapter.Item("Dump Device info", "dumpMemory"),
            SimpleMenuAdapter.Item("Dump Options", "dumpOptions"),
            SimpleMenuAdapter.Item("Call garbage collector", "gc"),
            SimpleMenuAdapter.Item("Clean landscape cache", "cleanLandscapeCache"),
        ))
        if (DebugFlags.serverEnabled) {
            buildMenuItems.add(0, SimpleMenuAdapter.Item("Server", "server"))
        }
        if (DebugFlags.extended) {
            buildMenuItems.add(SimpleMenuAdapter.Item("Temperature leap notification", "valreFenNotification"))
            buildMenuItems.add(SimpleMenuAdapter.Item("Rain notification", "rainNotification"))
            buildMenuItems.add(SimpleMenuAdapter.Item("TimeSwipeTutorial", "timeSwipeTutorial"))
            if (BuildFlags.legacyOrganizer) {
                buildMenuItems.add(SimpleMenuAdapter.Item("Old landscape organizer", "oldLandscapeOrganizer"))
            }
        }

        var builder = AlertDialog.Builder(themedContext)
        builder.setView(view)
        val dialog = builder.create()
        val fragment = app.fragment
        val list = view.findViewById<ListView>(R.id.list)
        list.adapter = SimpleMenuAdapter(themedContext, R.layout.simple_list_item, R.id.simple_list_item, buildMenuItems.toTypedArray())
        // The listener holds the dialog so actions can dismiss it, and the fragment as it is when
        // the menu is built.
        list.onItemClickListener = MenuItemClickListener(list, this, dialog, fragment)
        return dialog
    }

    /**
     * Maps each item id to an action; the item is read back from the adapter by position, so ids
     * must match those created in createMenuDialog.
     */
    private class MenuItemClickListener(private val list: ListView, private val menu: DebugMenu, private val dialog: AlertDialog, private val fragment: Fragment?) : AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            val item = list.adapter.getItem(position) as SimpleMenuAdapter.Item
            val key = item.id
            // The server and timeSwipeTutorial ids are handled before the when and match none of
            // its branches, so only these blocks run for them.
            if (key == "server") {
                menu.showServerUrlDialog()
                dialog.dismiss()
            }
            if (key == "timeSwipeTutorial") {
                // Posted rather than run here; the action dismisses the dialog only after the
                // radar session has started.
                menu.app.threadController.post(TimeSwipeTutorialAction(menu, dialog))
            }
            // Branches that dismiss close the menu, while dumpOptions, dumpSpriteTree, dumpMemory,
            // oldLandscapeOrganizer and gc leave it open so several can run in a row. test2 and
            // oldLandscapeOrganizer cast fragment without a check and throw if it is another type
            // or null.
            when (key) {
                "test2" -> {
                    (fragment as MainFragment).testController.noop()
                    dialog.dismiss()
                }

                "dumpOptions" -> {
                    dumpOptions()
                }

                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.enqueueDelayed(1000, HostController.getInstance().context)
                    dialog.dismiss()
                }

                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }

                "dumpMemory" -> {
                    dumpMemory()
                }

                "rainNotification" -> {
                    val controller = HostController.getInstance()
                    controller.rainNotificationController.startTest()
                    dialog.dismiss()
                }

                "valreFenNotification" -> {
                    val controller = HostController.getInstance()
                    controller.valreFenNotificationController.requestLeapCheck()
                    dialog.dismiss()
                }

                "cleanLandscapeCache" -> {
                    menu.cleanLandscapeCache2()
                    dialog.dismiss()
                }

                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        DebugActions(fragment).enableDebugOptions()
                    }
                }

                "oldLandscapeOrganizer" -> {
                    val f = fragment as TvFragment
                    f.openPhoneLandscapeOrganizer(null)
                }

                "gc" -> {
                    // Only a request; the runtime decides whether to collect.
                    Runtime.getRuntime().gc()
                }
            }
        }

        private fun dumpMemory() {
            // Collection is requested first so the logged memory figures leave out garbage the VM
            // frees.
            System.gc()
            Log2.log(DeviceInfo.getMemoryInfo())
        }

        private fun dumpOptions() {
            // Options are read and logged on the thread behind threadController, not on the click
            // thread.
            menu.app.threadController.post(LogOptionsAction())
        }

        private fun dumpSpriteTree() {
            menu.app.threadController.post(DumpStageTreeAction(menu))
        }

        /**
         * The posted actions are classes implementing () -> Unit, so threadController.post gets a
         * plain function value.
         */
        private class LogOptionsAction : () -> Unit {
            override operator fun invoke() {
                Log2.log(Options.read.toString())
            }
        }

        private class TimeSwipeTutorialAction(private val menu: DebugMenu, private val dialog: AlertDialog) : () -> Unit {
            override operator fun invoke() {
                menu.app.promoController.getRadarSession().start()
                dialog.dismiss()
            }
        }

        private class DumpStageTreeAction(private val menu: DebugMenu) : () -> Unit {
            override operator fun invoke() {
                val stage = menu.app.glHost.getStage()
                // Throws IllegalStateException if the GL host has no stage yet.
                checkNotNull(stage)
                Log2.log(DisplayObjectUtils.describe(stage))
            }
        }
    }

    /**
     * Edits the server URL in a dialog; OK saves it through saveServerUrl and Cancel discards it.
     */
    private fun showServerUrlDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle("Server URL")
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        // A stored debug override wins; otherwise the field starts with the URL the config
        // currently uses.
        var serverUrl = DebugSettings.getServerUrl()
        if (serverUrl == null) {
            serverUrl = ServerConfig.instance.serverUrl
        }
        input.setText(serverUrl)
        // The cursor goes just before the fixed domain suffix, so only the host prefix needs
        // retyping; if the suffix is at index 15 the selection is 15, and without it the cursor
        // goes to the end.
        var selectionStart = serverUrl.length
        val i = serverUrl.indexOf(".weatherapp.example", 0, false)
        if (i != -1) {
            selectionStart = i
        }
        input.setSelection(selectionStart)
        builder.setView(input)
        builder.setPositiveButton("OK") { dialog, which ->
            saveServerUrl(input.text.toString())
        }

        builder.setNegativeButton(Localization.translate("Cancel")) { dialog, which ->
            dialog.cancel()
        }

        val dialog = builder.create()
        val window = dialog.window
        // The soft input mode is set before show so the keyboard opens with the dialog.
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)

        dialog.show()

        // The listener is attached after show and before requestFocus, so the focus request
        // triggers it. Posting to the view delays the keyboard call until focus has settled.
        input.onFocusChangeListener = View.OnFocusChangeListener { view, show ->
            view.post {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                if (show) {
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                } else {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }

        input.requestFocus()
    }

    private val activity: Activity
        get() = app.activity

    private fun saveServerUrl(value: String) {
        // An empty entry clears the stored override, and the config then falls back to the default
        // URL below.
        val s: String? = if ("" == value) null else value
        DebugSettings.setServerUrl(s)
        val serverUrl = s?: "http://android1.weatherapp.example"
        ServerConfig.instance.serverUrl = serverUrl
    }

    /**
     * Reuses the first dialog built, keeping its items and listener.
     */
    fun show2() {
        if (dialog == null) {
            dialog = createMenuDialog()
        }
        dialog!!.show()
    }
}
