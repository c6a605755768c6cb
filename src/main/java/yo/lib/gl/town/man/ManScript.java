package yo.lib.gl.town.man;

import yo.lib.gl.town.creature.CreatureScript;

/**
 * Base of the scripts that drive a man.
 */
public class ManScript extends CreatureScript {
	protected Man myMan;

	public ManScript(Man man) {
		super(man);
		myMan = man;
	}

	public Man getMan() {
		return myMan;
	}
}
