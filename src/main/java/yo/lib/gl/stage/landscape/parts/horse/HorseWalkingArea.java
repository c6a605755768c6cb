package yo.lib.gl.stage.landscape.parts.horse;

/**
 * A strip of ground where horses walk, in landscape vector units: from leftBorder to rightBorder
 * at height y. An entrance side lets horses come in and leave across that border.
 */
public class HorseWalkingArea {
	public float leftBorder;
	public float rightBorder;
	public float y;
	public boolean leftEntrance;
	public boolean rightEntrance;
}
