/*
 * Ship is a two-part vessel, with front and back halves that each hold a body and a light, and its
 * tween scripts a collision with an iceberg actor. Each tick ShipState sways the ship; until the
 * ship is initialized it watches the gap to the iceberg, and on contact it activates both actors
 * and requests the prepared sound. After that applyAnimation runs a timeline of about 22 seconds,
 * timed by the sound while it plays. The timeline lifts and rotates the content, moves the back
 * half on its own, flickers the lights, slows the ship and finishes the tween.
 */
package app.ocean2

import animal.OceanLandscape
import animal.OceanVesselsPart
import app.config2.Dispatcher
import app.math.MathUtil
import app.ocean2.VesselActor.Companion.VesselInfo
import app.ocean2.VesselActor.VesselTween
import app.ui2.Vec2
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureQuad
import rs.lib.sound.SoundPlayer
import kotlin.math.cos
import kotlin.math.sin

class Ship(oceanLife: OceanVesselsPart, symbolName: String, info: VesselInfo) : SwimmingCreature(oceanLife, symbolName, info) {
    /**
     * Must be assigned before an uninitialized ship ticks, because doTick reads it to detect
     * contact.
     */
    lateinit var iceberg:VesselActor

    private val bodies:Array<TextureQuad>

    private var lights:Array<TextureQuad>

    /**
     * Both halves must contain body and light children, and checkNotNull throws otherwise. Index 0
     * is the front half and index 1 is the back half.
     */
    init {
        val content = content as DisplayObjectContainer
        val front = checkNotNull(content.getChildByNameOrNull("front")) as DisplayObjectContainer
        val back = checkNotNull(content.getChildByNameOrNull("back")) as DisplayObjectContainer
        bodies = arrayOf<TextureQuad>(
            checkNotNull(front.getChildByNameOrNull("body")) as TextureQuad,
            checkNotNull(back.getChildByNameOrNull("body")) as TextureQuad
        )
        lights = arrayOf<TextureQuad>(
            checkNotNull(front.getChildByNameOrNull("light")) as TextureQuad,
            checkNotNull(back.getChildByNameOrNull("light")) as TextureQuad
        )
        width *= 1.9f
    }


    override fun createTween(): VesselTween = ShipState(this);

    override fun updateLight() {

        for (i in 0..1) {
            val body = bodies[i]
            val colorTransform = body.requestColorTransform()
            context.applyColorTransform(colorTransform, worldZ)
            body.applyColorTransform()
            lights[i].visible = context.skyColorModel.isLightOn();
        }

    }

    class ShipState(private val vessel: Ship) : VesselTween(vessel) {
        private var sound: SoundPlayer? = null

        lateinit private var backInitPos: Vec2
        lateinit private var backLightsInitPos: Vec2

        override fun doFinish() {
            super.doFinish()

            sound?.dispose()
        }

        override fun doStart() {
            super.doStart()

            // The back body and light positions are saved here because applyAnimation rebuilds
            // them from these values on every tick.
            backInitPos = Vec2(vessel.bodies[1].x, vessel.bodies[1].y)
            backLightsInitPos = Vec2(vessel.lights[1].x, vessel.lights[1].y)

            val file = (vessel.oceanLife.landscape as OceanLandscape).soundFile
            val audioPath = file?.getPath()


            // The sound is only prepared here and is requested on contact with the iceberg. Depth
            // above 760 gives 0.1, otherwise 0.25, and both are scaled by 4 to 0.4 or 1.0.
            if (audioPath != null) {

                val depth = vessel.worldZ
                var volume = if (depth > 760) 0.1f else 0.25f

                val context = checkNotNull(vessel.landscapeView.context)
                val model = checkNotNull(context.soundManager)
                val sound = SoundPlayer(model, audioPath)
                sound.setLooping(false)
                sound.setVolume(volume * 4f)
                sound.prepare()
                this.sound = sound


            }
        }

        override fun doTick(millis: Long) {
            // This is the current clock, not a delta; applyAnimation subtracts startTime from it.
            val dt = Dispatcher.currentTimeMillis()

            update()

            val height = (actor.height / actor.scale);

            applySway(millis, dt, height);

            if (vessel.isInitialized) {
                applyAnimation(dt, height)

            }
            else {
                // dx is the iceberg's distance ahead along the heading. Under 0.54 × width both
                // actors activate, the iceberg is sent back at 30% of its speed, and the sound is
                // requested.
                val area = vessel.iceberg
                val dx = (area.worldX - actor.worldX) * actor.directionSign
                val isClose = 0.54f * actor.width

                if (dx < isClose) {
                    vessel.activate(1)
                    vessel.iceberg.activate(1)
                    vessel.iceberg.vx *= -0.3f;
                    vessel.iceberg.speed *= -0.3f;
                    sound?.setPlayRequested(true);
                }
            }
        }

        override fun applyAnimation(millis: Long, height: Float) {
            val sound = sound
            // While the sound plays, timing follows its position so the motion stays in step with
            // the audio; otherwise it is seconds since startTime. normT = seconds/20, so the tween
            // finishes after 22 seconds, when normT passes 1.1.
            val seconds =
                if (sound != null && sound.isPlaying) {
                    sound.position * 1.01f + 0.1f
                }
                else {
                    (millis - vessel.startTime) * 0.001f
                }

            val maxAmp = height * 0.5f;
            val normT = seconds / 20f;

            if (normT > 1.1f ) {
                finish()
                return;
            }

            val t = MathUtil.smoothstepRange(0.1139f, 0.62862f, normT);
            val b = MathUtil.bezierYForX(Vec2(x=0.26f, y=0.01f), Vec2(x=0.49f, y=0.28f), t);
            val halfA = 0.33f * b;

            val maxAngleDeg = 7f;

            val b2 = MathUtil.smoothstepRange(0.502896f, 0.937054f, normT) * 60f
            // b scales a 7° tilt and b2 adds its own degrees; 0.017453292 converts both to
            // radians.
            val halfRot = b * maxAngleDeg * 0.017453292f + b2 * 0.017453292f;

            val begin = MathUtil.smoothstepRange(0.67467886f, 0.8902013f, normT);
            val s1 = MathUtil.bezierYForX(Vec2(x=0.82f, y=-0.05f), Vec2(x=0.6f, y=1.45f), begin)
            val stretch = -halfA * s1;
            val stretchAngle = -halfRot * s1;


            // The sine product lies within -1..1. The ramp term, rising between normT 0.684 and
            // 0.843, shifts the threshold so the lights flicker as it rises. The lights only show
            // when the sky model has lights on.
            val lightsVisible = (sin(337f * normT) * cos(310f * normT) * sin(270f * normT) + (MathUtil.smoothstepRange(0.6840494f, 0.84334856f, normT) * 2f - 1f)) < 0f && vessel.context.skyColorModel.isLightOn();
            vessel.lights[0].visible = lightsVisible
            vessel.lights[1].visible = lightsVisible


            val sail_pix = 45f;
            val sail_near = 0.84334856f;
            // t2 tracks progress from normT 0.843 toward 1. Its square tilts the back half by 45°
            // when t2 reaches 1.
            val t2 = MathUtil.inverseLerp(normT, sail_near, 1f)
            val b3 = t2 * t2
            val sailTilt = b3 * sail_pix * 0.017453292f
            val sailAngle = stretchAngle + sailTilt;

            // slow down
            vessel.vx = vessel.speed * MathUtil.smoothstepRange(0.11498297f, 0f, normT)

            // The same offset, rotated into the sail frame, is added to both saved back positions
            // so the back body and its light move together.
            val offset = Vec2(x=0f, y=stretch * maxAmp).plus(
                Vec2(x=0f, y=(b3 * t2 + t2 * 0.2f) * 2f * maxAmp).
                rotated(-sailTilt * 57.295776f)
            );
            val backLightAt = backInitPos.plus(offset).rotated(sailAngle * 57.295776f);
            vessel.bodies[1].x = backLightAt.x;
            vessel.bodies[1].y = backLightAt.y;
            vessel.bodies[1].rotation = sailAngle;

            val backInitAt = backLightsInitPos.plus(offset).rotated(sailAngle * 57.295776f);
            vessel.lights[1].x = backInitAt.x;
            vessel.lights[1].y = backInitAt.y;
            vessel.lights[1].rotation = sailAngle;

            // The front half moves with the whole content: it is lifted by halfA × half the
            // unscaled height and rotated by halfRot.
            vessel.content.y = baseY + halfA * maxAmp;
            vessel.content.rotation = halfRot;
        }
    }

}
