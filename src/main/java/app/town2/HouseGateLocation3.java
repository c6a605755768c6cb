/*
 * Models the street gate of a StreetHouseGroup3 house as a GateLocation placed at the door's entry
 * screen x on the street's z1 line, and delegates entry scripts to the group's DoorTraffic
 * routine.
 */
package app.town2;

import rs.lib.script.Script;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.Road;

public class HouseGateLocation3 extends GateLocation {
    private StreetHouseGroup3 owner;

    public HouseGateLocation3(StreetHouseGroup3 owner, String id) {
        this.owner = owner;

        this.id = id;
        Door door = owner.house.door;
        // Stores the owner's street as the inherited road, so owner.street must be set before
        // construction, since z1 is read from it.
        Road street = this.road = owner.street;

        this.x = door.enterScreenPoint.x;
        this.z = street.z1;
    }

    public Script createEnterScript(Man man) {
        // The group assigns routine only after constructing this gate, so this reads it at call
        // time rather than caching it.
        return owner.routine.createEntryScript(man);
    }

    @Override
    public Script createExitScript(Man man, float seaRank) {
        return null;
    }
}
