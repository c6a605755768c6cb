/*
 * Shows a dialog of surprise actions for the current landscape and dispatches the one picked.
 * showMenu rebuilds the shared items list on each call: manifest entries get ids from 100 upward,
 * then fixed entries 1 and 2, with 3 added when cloudy and 11 and 12 when trial and store
 * conditions allow. The dialog and adapter are created once and reused, so later calls only
 * refresh the adapter over the same list. A tap maps the position back to an item id. Fixed ids
 * run local actions, while manifest ids send their stored string as a landscape special event on
 * the GL thread.
 */
package app.backstack

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.base.AnalyticsCategory
import app.config2.Log2
import app.config.AppRegistry
import app.config.StoreType
import app.config2.Analytics
import app.config2.DebugFlags
import app.core.HostController
import app.i18n.Localization
import app.kick.FootballScreen
import java.util.Locale
import yo.app.R
import yo.lib.mp.gl.landscape.model.LandscapeInfoCollection

class SurpriseMenu(private val host: OverflowMenuController) {
    val app get() = host.fragment.app
    val glThreadController get() = app.glThreadController
    /**
     * Shared with the adapter and read by position in the click callback, so it is cleared and
     * refilled in place rather than replaced.
     */
    private val items = ArrayList<ListItem>()
    /**
     * Maps generated ids (100 and up) to manifest item ids; it is cleared and refilled together
     * with items in showMenu.
     */
    private var itemIds: MutableMap<Int, String> = LinkedHashMap()
    private var dialog: AlertDialog? = null
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter
    private fun reportAmelieEvent() {
        // Landscape work runs on the GL thread and is skipped if that controller has already shut
        // down.
        glThreadController.execute {
            if (glThreadController.isShutdown) return@execute
            app.getGlHost().landscapeController.landscapeHost.landscape.specialEvent("amelie")
        }
    }

    private fun reportFiestaEvent() {
        glThreadController.execute {
            if (glThreadController.isShutdown) return@execute
            app.getGlHost().landscapeController.landscapeHost.landscape.specialEvent("fiesta")
        }
    }

    private fun openFillwordsGame() {
        val context = app.activity
        val address = "Nbp7R0w"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log2.error(e)
        }
        // The tap is logged even when opening the link failed.
        Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, HashMap<String?, String?>().apply { put("name", "fillwords_menu_item_tap") })
    }

    private fun showFillwordsPromo() {
        glThreadController.execute {
            if (glThreadController.isShutdown) return@execute
            val gameController = app.promoController
            if (gameController.gameOrNull == null) {
                // The football screen starts only when no promo game is running, so repeated taps
                // don't start a second game.
                gameController.startGame(FootballScreen(app))
            }
        }
    }

    private fun onItemSelected(itemId: Int) {
        when (itemId) {
            1 -> showFillwordsPromo()
            2 -> reportFiestaEvent()
            3 -> reportAmelieEvent()
            11 -> openStorePage()
            12 -> openFillwordsGame()
        }
        // Fixed ids are never keys in itemIds, so this fires only for manifest entries; for
        // example, the second manifest item has id 101 and sends its own id string as the event.
        itemIds[itemId]?.let { id: String ->
            glThreadController.execute {
                if (glThreadController.isShutdown) return@execute
                app.getGlHost().landscapeController.landscapeHost.landscape.specialEvent(id)
            }
        }
    }

    private fun openStorePage() {
        val context = app.activity
        val address = "https://play.google.com/store/apps/details?id=com.snowglobus.android"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, Localization.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log2.error(e)
        }
    }

    fun showMenu() {
        val activity: Activity = app.activity
        val remoteStore = HostController.getInstance().getSettingsStore()
        items.clear()
        // Resolves the current landscape's info and reads its surprise menu description; if either
        // lookup returns null, checkNotNull throws.
        val menuManifest = checkNotNull(app.glHost.screen.landscape.requestInfo().id).let { landscapeId -> checkNotNull(LandscapeInfoCollection[AppRegistry.landscapeManager.resolveLandscapeId(landscapeId)]) }
                        .manifest.surpriseMenuUi
        itemIds.clear()
        // Manifest entries get consecutive ids starting at 100, above the fixed ids 1 to 12, so
        // three children become 100, 101 and 102.
        var itemId = 100
        menuManifest?.children?.forEach { item ->
            itemIds[itemId] = item.id
            items.add(ListItem(itemId, -1, Localization.translate(item.label)).apply {
                emoji = item.emoji
            })
            itemId++
        }
        items.add(ListItem(1, -1, Localization.translate("Football")).apply { emoji = "⚽" })
        items.add(ListItem(2, -1, Localization.translate("Fiesta")).apply { emoji = "🎈" })
        if (host.isCloudy()) {
            items.add(ListItem(3, -1, Localization.translate("Amelie")).apply { emoji = "☁" })
        }
        val trial = AppRegistry.trialState
        // Ad entries require an unlocked, non-trial state, a store other than the one excluded
        // type, and neither the promo nor the ad debug switch set.
        if (trial.isUnlocked && !trial.isTrialActive && AppRegistry.store != StoreType.HUAWEI && !DebugFlags.isPromoDisabled && !DebugFlags.isAdDisabled) {
            var language = Localization.toLanguageCode(Localization.language)
            // The label uses the Russian name when the language code is "ru" and the default name
            // otherwise, including when no language code is available.
            language = language ?.let {
                if("ru" == it.lowercase(Locale.getDefault())) "Сноу Глобус" else "Snow Globus"
            } ?: "Snow Globus"
            language += " - " + Localization.translate("Ad")
            items.add(ListItem(11, -1, language).apply { emoji = "🎄" })
            // The word-game entry also depends on a remote settings flag.
            if (remoteStore.getFlag("fillwords_show_menu_item")) {
                items.add(ListItem(12, -1, "Игра в слова - " + Localization.translate("Ad")).apply {
                    iconId = R.drawable.fillwords_72x72
                    keepIconColors = true
                })
            }
        }
        var dialog = this.dialog
        // The adapter and dialog are built on the first call only; the callback closes over items,
        // so later rebuilds take effect after notifyDataSetChanged.
        if (dialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(host.mainActivity, items)
            dialog = SurpriseDialogFactory.createSurpriseDialog(host.mainActivity, surpriseMenuAdapter) { index: Int ->
                val menuItem = items[index]
                val itemId = menuItem.itemId
                Analytics.logEvent(AnalyticsCategory.CATEGORY_ACTION, HashMap<String?, String?>().apply { this["name"] = "menu_surprise" })
                onItemSelected(itemId)
            }
            this.dialog = dialog
        } else {
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        dialog.show()
    }

}
