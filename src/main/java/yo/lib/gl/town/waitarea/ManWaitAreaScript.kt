/*
 * Keeps a man standing in a wait area for a random time, then walks him away along a route.
 * doStart registers him with the area and runs a ManWaitScript. When that wait ends without being
 * cancelled, or when he is tapped, exit removes him from the area and runs a ManRouteScript to a
 * randomised finish.
 */
package yo.lib.gl.town.waitarea

import app.random.RandomUtils
import rs.lib.gl.dragonBones.ArmatureContainer
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManWaitAreaScript(val area: WaitArea, man: Man) : ManScript(man) {
    private fun exit() {
        val manController = area.welriVex.menController
        area.remove(man)

        // The route starts from the man's current world position, wrapped as a location of this
        // area.
        val entranceLocation = WaitAreaLocation(area)
        entranceLocation.x = man.worldX
        entranceLocation.z = man.worldZ

        val exitLocation = manController.randomiseRouteFinish(man, entranceLocation)
        val routeLocations = manController.router.buildRoute(entranceLocation, exitLocation)
        val script = ManRouteScript(man, routeLocations)
        man.runScript(script)
    }

    override fun doStart() {
        val manBody: ArmatureContainer = man.manBody
        manBody.selectArmature("Front")
        manBody.currentArmature.animation.gotoAndStop("default")

        val man = man
        area.add(man)
        val waitScript = ManWaitScript(man)
        val delaySeconds = RandomUtils.randomLong(20, 120)
        // For example, a 45 second delay becomes a 45000 ms timeout.
        val timeout = delaySeconds * 1000
        waitScript.timeoutMs = timeout
        waitScript.onFinishSignal.addOnce(object : EventListener<Any?> {
            override fun onEvent(value: Any?) {
                val e = checkNotNull(value) as Script.ScriptEvent
                // A cancelled wait ends without the man walking away.
                if (e.script.isCancelled) return
                exit()
            }
        })
        runSubScript(waitScript)
    }

    override fun doTap(event: PixiEvent) {
        exit()
    }

}
