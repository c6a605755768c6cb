/*
 * Builds the platform service objects the app uses: analytics, crash logging, update and remote
 * config providers, a review prompter, a sign-in helper, a location monitor and a map screen
 * factory. Each call creates a new object; nothing is cached or shared between calls.
 */
package app.core

import android.app.Activity
import android.content.Context
import app.update.AppUpdateControllerBase
import app.comments.GoogleSignInHelper
import app.config2.AnalyticsTracker
import app.config2.SettingsWriter
import app.location2.GoogleGeoLocationMonitor
import app.location3.AndroidLocationMonitor
import app.map2.MapView
import app.remoteconfig.FirebaseRemoteConfigProvider
import app.review.ReviewPrompter
import base.RemoteConfigProvider
import app.rating.ReviewPrompt
import app.task.LocationService
import app.update.AppUpdateController
import screens.ViewFactory
import yo.host.map.YoGoogleMap

class ServiceFactory {
  fun createAnalytics(): AnalyticsTracker = FirebaseAnalyticsTracker()

  fun createNetworkInfo(): ReviewPrompt = ReviewPrompter()

  fun createRemoteConfig(): AppUpdateControllerBase = AppUpdateController()

  fun createCrashLogger(): SettingsWriter = CrashlyticsLogger()

  fun createMapProvider(context: Context, id: String): LocationService {
    // Only the exact id "pure_android" picks the platform location monitor; any other id,
    // including an unknown one, gets the Google monitor.
    return if ("pure_android" == id) {
      AndroidLocationMonitor(context)
    } else {
      GoogleGeoLocationMonitor(context)
    }
  }

  fun createMapFactory(): ViewFactory = GoogleMapFactory()

  fun createDeviceInfo(): RemoteConfigProvider = FirebaseRemoteConfigProvider()

  fun createActivityHelper(activity: Activity): GoogleSignInHelper = GoogleSignInHelper(activity)

  /**
   * A map screen factory whose createScreen returns a new YoGoogleMap for the given activity.
   */
  class GoogleMapFactory : ViewFactory {
    override fun createScreen(activity: Activity): MapView {
      return YoGoogleMap(activity)
    }
  }
}
