@file:JvmName("ValreFenNotificationHost")

package app.valrefen

import app.core.HostController

/**
 * The host's one temperature-leap notification controller, made on first use with the host's
 * application context; the receiver and the workers reach it through the host.
 */
private var valreFenController: ValreFenNotificationController? = null
private var valreFenControllerHost: HostController? = null

val HostController.valreFenNotificationController: ValreFenNotificationController
    get() {
        var controller = valreFenController
        // One controller per host: a new host (a restart in the same process) gets its own.
        if (controller == null || valreFenControllerHost !== this) {
            controller = ValreFenNotificationController(context)
            valreFenController = controller
            valreFenControllerHost = this
        }
        return controller
    }
