package rs.lib.gl.actor

/**
 * Maps an actor's world location to where it is drawn; an actor holds at most one.
 */
interface LocationTransform
