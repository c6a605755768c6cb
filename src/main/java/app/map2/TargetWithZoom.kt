/*
 * Pairs a map target point with a zoom level; no behavior.
 */
package app.map2

class TargetWithZoom(val target:LatLng2, val zoom:Float) {

}
