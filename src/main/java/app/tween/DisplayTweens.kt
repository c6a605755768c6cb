/*
 * Builds animators that each drive one property of a DisplayObject: alpha through a
 * SingleValueAnimator, x and y through float MultiValueAnimators. Each call wraps the target in an
 * anonymous Property whose getValue and setValue read and write that field directly, so running
 * the animator changes the object in place. The object passed in is the one animated.
 */
package app.tween

import animation.MultiValueAnimator
import animation.Property
import animation.SingleValueAnimator
import rs.lib.mp.pixi.DisplayObject

object DisplayTweens {
    @JvmStatic
    fun alphaTween(dob: DisplayObject): SingleValueAnimator {
        return SingleValueAnimator.of(dob, object : Property<DisplayObject, Float>("alpha") {
            override fun getValue(ob: DisplayObject) = ob.alpha

            override fun setValue(ob: DisplayObject, value: Float) {
                ob.alpha = value
            }
        })
    }

    @JvmStatic
    fun xTween(dob: DisplayObject): MultiValueAnimator {
        return MultiValueAnimator.ofFloat(dob, object : Property<DisplayObject, Float>("x") {
            override fun getValue(ob: DisplayObject) = ob.x

            override fun setValue(ob: DisplayObject, value: Float) {
                ob.x = value
            }
        })
    }

    @JvmStatic
    fun yTween(dob: DisplayObject): MultiValueAnimator {
        return MultiValueAnimator.ofFloat(dob, object : Property<DisplayObject, Float>("y") {
            override fun getValue(ob: DisplayObject) = ob.y

            override fun setValue(ob: DisplayObject, value: Float) {
                ob.y = value
            }
        })
    }
}
