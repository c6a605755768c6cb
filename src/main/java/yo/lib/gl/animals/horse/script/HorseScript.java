package yo.lib.gl.animals.horse.script;

import rs.lib.gl.actor.Actor2dScript;

import yo.lib.gl.animals.horse.Horse;

/**
 * Base of the scripts that drive a horse or cow.
 */
public abstract class HorseScript extends Actor2dScript {
	public HorseScript(Horse horse) {
		super(horse);
	}

	public Horse getHorse() {
		return (Horse) actor;
	}
}
