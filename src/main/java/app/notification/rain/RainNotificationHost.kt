@file:JvmName("RainNotificationHost")

package app.notification.rain

import app.core.HostController

/**
 * The host's one rain (umbrella) notification controller, made on first use with the host's
 * application context; the receiver and the workers reach it through the host.
 */
private var rainController: RainNotificationController? = null
private var rainControllerHost: HostController? = null

val HostController.rainNotificationController: RainNotificationController
    get() {
        var controller = rainController
        // One controller per host: a new host (a restart in the same process) gets its own.
        if (controller == null || rainControllerHost !== this) {
            controller = RainNotificationController(context)
            rainController = controller
            rainControllerHost = this
        }
        return controller
    }
