/*
 * Places two egg-hunt eggs in the landscape while attached and disposes of them on detach. Egg 11
 * goes into the "welriVex" container and egg 12 into "secondLine"; both use distance 225 and 0.65
 * times the vector scale (about 0.693 at scale 1.0667).
 */
package app.halloween;

import app.egg.Egg;
import app.egg.EggModel;

import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayObjectContainer;

import yo.lib.gl.effects.eggHunt.EggActor;
import yo.lib.mp.gl.landscape.core.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor eggActor;
    private EggActor eggActor2;

    @Override
    protected void doAttach()
    {
        EggModel eggModel = context.eggModel;
        float scale = getVectorScale();
        // Both named containers must exist; if one is missing, the cast value is null and the next
        // call on it fails.
        DisplayObjectContainer welriVex = (DisplayObjectContainer)getContainer().getChildByNameOrNull("welriVex");
        DisplayObject shadow = welriVex.getChildByNameOrNull("shadow");
        int shadowIndex = welriVex.getChildren().indexOf(shadow);

        float s = scale*0.65f;
        Egg egg = eggModel.getEgg(11);
        eggActor = new EggActor(egg, getView());
        eggActor.setLandscapeVectorCoordinates(welriVex, 570.35f, 1078.7f);
        eggActor.setScale(s);
        eggActor.setRotation((float)-Math.PI/2);
        eggActor.setDistance(225);
        // Inserting at the shadow's index puts the egg just before the shadow in the child list.
        welriVex.addChildAt(eggActor, shadowIndex);

        DisplayObjectContainer secondLine = (DisplayObjectContainer)getContainer().getChildByNameOrNull("secondLine");
        DisplayObject house2Sprite = secondLine.getChildByNameOrNull("second_line_house_2");
        int house2SpriteIndex = secondLine.getChildren().indexOf(house2Sprite);

        Egg egg2 = eggModel.getEgg(12);
        eggActor2 = new EggActor(egg2, getView());
        eggActor2.name = "egg2";
        eggActor2.setLandscapeVectorCoordinates(secondLine, 385.15f, 926.4f);
        eggActor2.setScale(s);
        eggActor2.setDistance(225);
        secondLine.addChildAt(eggActor2, house2SpriteIndex);
    }

    @Override
    protected void doDetach()
    {
        // Both actors are created together, so checking the first is enough; clearing them makes a
        // repeated detach do nothing.
        if (eggActor != null) {
            eggActor.dispose();
            eggActor2.dispose();
            eggActor = null;
            eggActor2 = null;
        }
    }

}
