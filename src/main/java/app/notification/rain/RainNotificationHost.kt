@file:JvmName("RainNotificationHost")

package app.notification.rain

import app.core.HostController

/**
 * The host's one rain (umbrella) notification controller, made on first use with the host's
 * application context; the receiver and the workers reach it through the host.
 */
private var rainController: RainNotificationController? = null

val HostController.rainNotificationController: RainNotificationController
    get() {
        var controller = rainController
        if (controller == null) {
            controller = RainNotificationController(context)
            rainController = controller
        }
        return controller
    }
