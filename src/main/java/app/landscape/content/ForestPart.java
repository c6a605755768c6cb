/*
 * Builds seven tree parts in order: tree1 to tree5, each allowed a pumpkin once added, then fir1
 * and fir2, left with pumpkins disallowed.
 */
package app.landscape.content;

import yo.lib.mp.gl.landscape.core.LandscapePart;

public class ForestPart extends LandscapePart {

	public ForestPart () {
		Math.random();
		Math.random();
		for (int i = 0; i < 5; i++) {
			String name = "tree" + (i + 1); 
			PumpkinTreePart p = new PumpkinTreePart(name);
			add(p);
			p.pumpkinAllowed = true;
		}
		
		for (int i = 0; i < 2; i++) {
			String name = "fir" + (i + 1); 
			PumpkinTreePart p = new PumpkinTreePart(name);
			add(p);
		}
	}
}
