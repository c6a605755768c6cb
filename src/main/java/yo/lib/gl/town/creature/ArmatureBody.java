package yo.lib.gl.town.creature;

import dragonBones.ArmatureFactory;

import rs.lib.gl.dragonBones.ArmatureContainer;
import rs.lib.mp.pixi.DisplayObjectContainer;
import rs.lib.mp.pixi.DisplayObjectUtils;

/**
 * The look of a creature: its named armatures, built on demand from the creature's factory and
 * shown one at a time inside the creature's content container.
 */
public class ArmatureBody extends ArmatureContainer {
    protected final Creature creature;
    private String myAnimationName;

    public ArmatureBody(Creature creature, ArmatureFactory armatureFactory) {
        super((DisplayObjectContainer) creature.content);
        this.creature = creature;
        this.armatureFactory = armatureFactory;
    }

    public Creature getCreature() {
        return creature;
    }

    public String getAnimationName() {
        return myAnimationName;
    }

    @Override
    public void setAnimationName(String animationName) {
        myAnimationName = animationName;
        super.setAnimationName(animationName);
    }

    public float getWidth() {
        return DisplayObjectUtils.INSTANCE.widthOf(display);
    }
}
