@file:JvmName("ValreFenNotificationHost")

package app.valrefen

import app.core.HostController

/**
 * The host's one temperature-leap notification controller, made on first use with the host's
 * application context; the receiver and the workers reach it through the host.
 */
private var valreFenController: ValreFenNotificationController? = null

val HostController.valreFenNotificationController: ValreFenNotificationController
    get() {
        var controller = valreFenController
        if (controller == null) {
            controller = ValreFenNotificationController(context)
            valreFenController = controller
        }
        return controller
    }
