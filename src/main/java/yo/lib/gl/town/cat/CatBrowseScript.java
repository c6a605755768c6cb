/*
 * Drives a cat through a walk-and-sit routine. While walking, it runs a ProfileWalkScript as a
 * sub-script and retargets the cat's speed at random intervals. When a random sit timer runs out,
 * the cat slows, then sits in one of two poses for a random time, after which it may turn around,
 * switch pose, or walk on. A control-point listener, added in doStart and removed in doFinish,
 * ends the script once the cat moves past the left or right bound in its direction of travel.
 * Timers hold -1 while inactive.
 */
package yo.lib.gl.town.cat;

import app.config2.FloatRange;
import app.config2.RotationUtils;
import app.device2.Assertions;
import app.random.RandomUtils;

import rs.lib.gl.dragonBones.ArmatureContainer;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.gl.town.creature.Creature;
import yo.lib.gl.town.creature.CreatureScript;
import yo.lib.gl.town.creature.ProfileWalkScript;

public class CatBrowseScript extends CreatureScript {
    private static final int IDLE = 0;
    private static final int WALK = 1;
    private static final int SIT = 2;
    private static final FloatRange SIT_REQUEST_TIME_RANGE = new FloatRange(1000, 60000);
    private static final FloatRange SIT_TIME_RANGE = new FloatRange(500, 15000);
    private static final FloatRange SPEED_CHANGE_TIME_RANGE = new FloatRange(1000, 15000);
    private static final float STOP_SPEED = 0.02f;
    public float left;
    public float right;
    private int myState;
    private float mySitRequestTimer;
    private boolean mySitPending;
    private ProfileWalkScript myWalkScript;
    private float mySitTimer;
    private float mySpeedChangeTimer;
    /**
     * Only the bound ahead of the cat counts. A cat facing right finishes past right, and one
     * facing left finishes past left, so walking back inside the bounds never triggers it.
     */
    private EventListener<Event> onControlPoint = e -> {
        float dir = creature.getDirectionSign();
        if (dir > 0 && creature.getWorldX() > CatBrowseScript.this.right 
            || dir < 0 && creature.getWorldX() < CatBrowseScript.this.left) {
            CatBrowseScript.this.exited();
        }
    };
    public CatBrowseScript(Cat cat) {
        super(cat);
        myState = IDLE;
        mySitRequestTimer = -1f;
        mySitPending = false;
        mySitTimer = -1f;
        mySpeedChangeTimer = -1f;
    }
    private void enterSit () {
        myState = SIT;
        creature.getBody().setAnimationName("default");
        creature.getBody().selectArmature(Math.random() < 0.5 ? CatBody.SITUP : CatBody.SITDOWN);
        mySitTimer = SIT_TIME_RANGE.randomValue();
    }
    private void enterWalk () {
        myState = WALK;
        // A fresh walk sub-script is made on each entry, because the previous one is cancelled
        // when the cat sits. The target speed is restored from the preferred speed saved at the
        // sit request.
        myWalkScript = new ProfileWalkScript(creature);
        creature.targetSpeed = creature.getPreferredSpeed();
        mySitRequestTimer = SIT_REQUEST_TIME_RANGE.randomValue();
        mySpeedChangeTimer = SPEED_CHANGE_TIME_RANGE.randomValue();
        runSubScript(myWalkScript);
    }
    private void exited () {
        finish();
    }
    private void randomiseTargetSpeed () {
        FloatRange speedRange = Cat.SPEED_RANGE;
        // minSpeed is one eighth of the cat speed range: (0.12 - 0.02) / 8 = 0.0125.
        float minSpeed = (speedRange.getEnd() - speedRange.getStart()) / 8;
        float preferredSpeed = Cat.REGULAR_SPEED * this.creature.vectorScale;
        // The sign comes from comparing two booleans, so up or down is a coin flip whatever the
        // current speed. For example, with vectorScale 1 and speed 0.05, the target becomes 0.0625
        // or 0.0375. From 0.12, an upward step clamps back to 0.12.
        float step = minSpeed * (this.creature.getSpeed() - preferredSpeed < 0 == Math.random() < 0.5 ? -1 : 1) * this.creature.vectorScale;
        float a = speedRange.getStart() * this.creature.vectorScale;
        float b = speedRange.getEnd() * this.creature.vectorScale;
        this.creature.targetSpeed = Math.min(b, Math.max(a, this.creature.getSpeed() + step));
    }
    
    @Override
    protected void doFinish() {
        if (myState == WALK) {
            myState = IDLE;
        }
        // Removing the listener here balances its addition in doStart, so a finished script no
        // longer reacts to control points.
        this.creature.onControlPoint.remove(this.onControlPoint);
    }
    
    @Override
    protected void doStart() {
        this.creature.onControlPoint.add(this.onControlPoint);
        enterWalk();
    }
    
    @Override
    protected void doTick(long dt) {
        if (myState == WALK) {
            // When the sit timer expires, the current speed is saved as the preferred speed for
            // enterWalk to restore, and the cat is told to slow to the stop speed.
            if (mySitRequestTimer != -1f) {
                mySitRequestTimer -= dt;
                if (mySitRequestTimer < 0) {
                    mySitRequestTimer = -1;
                    mySitPending = true;
                    this.creature.setPreferredSpeed( this.creature.getSpeed());
                    this.creature.targetSpeed = creature.vectorScale * STOP_SPEED;
                }
            } else if (mySitPending && Float.isNaN(creature.targetSpeed)) {
                mySitPending = false;
                myWalkScript.cancel();
                enterSit();
            }
            // Random speed changes are held back while a sit is pending, so they cannot override
            // the slowdown.
            if (!mySitPending) {
                mySpeedChangeTimer -= dt;
                if (mySpeedChangeTimer < 0) {
                    randomiseTargetSpeed();
                    mySpeedChangeTimer = RandomUtils.randomFloatInRange(SPEED_CHANGE_TIME_RANGE);
                }
            }
        } else if (myState == SIT) {
            if (mySitTimer != -1f) {
                mySitTimer -= dt;
                if (mySitTimer < 0) {
                    // sit timer elapsed
                    mySitTimer = -1;
                    // Each draw is independent: 10% turn around, 0.9 × 0.2 = 18% switch sit pose,
                    // and the remaining 72% get up and walk. The first two outcomes restart the
                    // sit timer.
                    if (Math.random() < 0.1f) {
                        creature.setDirection(RotationUtils.getOpposite(creature.getDirection()));
                        mySitTimer = SIT_TIME_RANGE.randomValue();
                    }
                    else if (Math.random() < 0.2f) {
                        ArmatureContainer body = creature.getBody();
                        body.selectArmature(Assertions.isEqual(body.getCurrentArmature().name, CatBody.SITDOWN)? CatBody.SITUP:CatBody.SITDOWN);
                        mySitTimer = SIT_TIME_RANGE.randomValue();
                    }
                    else {
                        enterWalk();
                    }
                }
            }
        }
    }

	void tapped() {
        // A sitting cat stands up first. Then preferred, target and current speed are all set to
        // the top of the speed range, so the cat runs off at once with no acceleration.
        if (myState == SIT) {
            enterWalk();
        }
        float sp = Cat.SPEED_RANGE.getEnd() * this.creature.vectorScale;
        this.creature.setPreferredSpeed(sp);
        this.creature.targetSpeed = sp;
        this.creature.setSpeed(sp);
	}
}
