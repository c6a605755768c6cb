package yo.lib.gl.town.cafe;

import java.util.ArrayList;

import rs.lib.script.Script;

import yo.lib.gl.town.man.Man;

/**
 * A cafe table (its clip in the cafe is named like the table) and the chairs around it. When one
 * man raises a toast, the others sitting at the table join in.
 */
public class CafeTable {
	public final String name;
	public final ArrayList<CafeChairLocation> chairs = new ArrayList<CafeChairLocation>();

	public CafeTable(String name) {
		this.name = name;
	}

	/**
	 * Men sitting at the table now.
	 */
	public int findMenCount() {
		int count = 0;
		for (int i = 0; i < chairs.size(); i++) {
			if (chairs.get(i).man != null) count++;
		}
		return count;
	}

	public void requestToast(Man initiator) {
		for (int i = 0; i < chairs.size(); i++) {
			Man man = chairs.get(i).man;
			if (man == null || man == initiator) continue;
			Script script = man.getScript();
			if (script instanceof ManCafeScript) {
				((ManCafeScript) script).requestToast();
			}
		}
	}
}
